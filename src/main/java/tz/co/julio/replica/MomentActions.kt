/*
 * Decides whether a user may delete a moment and computes its cache deadline.
 */
package tz.co.julio.replica

import org.json.JSONObject

/**
 * Requires a positive owner, a non-official moment, a matching user_id and an id accepted by
 * safeId.
 */
fun canDeleteMoment(moment: JSONObject, owner: Int) =
    owner > 0 && !moment.optBoolean("official") && moment.optInt("user_id") == owner && NotificationPolicy.safeId(moment.optString("id"))

fun momentCacheDeadline(moment: JSONObject, serverOffset: Long): Long = runCatching {
    // A missing or unparsable expires_at yields 0.
    ServerTime.instant(moment.getString("expires_at")).toEpochMilli() - serverOffset
}.getOrDefault(0L)
