package tz.co.julio.replica

import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/** Filters cached update state: active moments, retainable errors and posts with media. */
object UpdateCache {
    /**
     * A null author keeps every active item; items repeating an id keep only their first
     * occurrence.
     */
    fun moments(snapshot: JSONObject?, author: Int?, now: Long, offset: Long): List<JSONObject> = (snapshot?.optJSONArray("items")?.objects() ?: emptyList())
        .filter { momentIsActive(it.optString("expires_at"), now, offset) && (author == null || it.optInt("user_id") == author) }
        .distinctBy { it.optString("id") }

    /**
     * Only IOExceptions are considered; any other exception is never retained.
     */
    fun mayRetain(error: Exception): Boolean = error is IOException && MediaCachePolicy.offlineFallback(error, true)

    /** True when the post has resources or commerce media. */
    fun hasMedia(post: JSONObject): Boolean = (post.optJSONArray("resources")?.length() ?: 0) > 0 || (post.optJSONObject("commerce")?.optJSONArray("media")?.length() ?: 0) > 0
}
