/*
 * Sorts conversations pinned first, then by newest last message, then by id descending; a time
 * that cannot be parsed sorts last.
 */
package tz.co.julio.replica

import org.json.JSONObject

fun inboxMessageTime(item: JSONObject): Long = runCatching {
    ServerTime.instant(item.optString("last_message_at")).toEpochMilli()
}.getOrDefault(Long.MIN_VALUE)

fun orderedConversations(items: List<JSONObject>): List<JSONObject> =
    items.sortedWith(compareByDescending<JSONObject> { it.optBoolean("pinned") }
        .thenByDescending { inboxMessageTime(it) }
        .thenByDescending { it.optString("id") })
