/*
 * Reads fade state from server JSON and strips still-fading content before caching. fadeExpired
 * counts a message as expired when its fade object says so or its expires_at time is at or before
 * now. Any failure while parsing that time counts as not expired.
 */
package tz.co.julio.replica

import org.json.JSONObject
import org.json.JSONArray
data class FadePresence(
    val id: Int,
    val expired: Boolean,
    val deadline: Long?,
)

fun fadeExpired(message: JSONObject, now: Long): Boolean {
    val fade = message.optJSONObject("fade") ?: return false
    return fade.optBoolean("expired") || runCatching { ServerTime.instant(fade.optString("expires_at")).toEpochMilli() <= now }.getOrDefault(false)
}

// Keeps only messages without a fade or already expired ones, and posts without a fade expiry.
fun fadeCacheSafe(value: JSONObject): JSONObject {
    if (!value.has("messages") && !value.has("posts")) return value
    // Copying through toString leaves the caller's object unchanged. Input with neither key is
    // returned without a copy.
    val out = JSONObject(value.toString())
    if (value.has("messages")) out.put("messages", JSONArray(value.optJSONArray("messages")?.objects().orEmpty().filter {
        it.optJSONObject("fade") == null || it.optJSONObject("fade")?.optBoolean("expired") == true
    }))
    // A post with an explicit null fade_expires_at is kept, the same as one without the key.
    if (value.has("posts")) out.put("posts", JSONArray(value.optJSONArray("posts")?.objects().orEmpty().filter { it.isNull("fade_expires_at") || !it.has("fade_expires_at") }))
    return out
}
