/*
 * Snapshot of a personal feed: posts, the before value, loading and error status, and the selected
 * filter and author.
 */
package tz.co.julio.replica

import org.json.JSONObject

internal data class PersonalFeedState(
    val posts: List<JSONObject> = emptyList(),
    val before: Int? = null,
    val loading: Boolean = false,
    val error: String? = null,
    val filter: String = "all",
    val author: Int? = null,
)
