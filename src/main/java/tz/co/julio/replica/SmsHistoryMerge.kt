package tz.co.julio.replica

import org.json.JSONObject
import kotlin.math.abs

object SmsHistoryMerge {
    /**
     * Local rows and the provider's rows of the same messages, each message once: a provider row is
     * the local row it is linked to (same provider_id), or one it matches (same number, direction
     * and text, within a minute), whose provider_id the local copy then carries. Newest first.
     */
    fun merge(local: List<JSONObject>, device: List<JSONObject>): List<JSONObject> {
        val unmatched = device.toMutableList()
        val merged = local.map { row ->
            val linked = row.optLong("provider_id", -1)
            val match = unmatched.firstOrNull { it.optLong("provider_id") == linked }
                ?: unmatched.firstOrNull {
                    linked < 0 && it.optString("number") == row.optString("number") && it.optString("body") == row.optString("body") &&
                        it.optBoolean("incoming") == row.optBoolean("incoming") && abs(it.optLong("created") - row.optLong("created")) <= 60_000
                }
            if (match == null) row else {
                unmatched.remove(match)
                if (linked < 0) JSONObject(row.toString()).put("provider_id", match.getLong("provider_id")) else row
            }
        }
        return (merged + unmatched).sortedByDescending { it.optLong("created") }
    }
}
