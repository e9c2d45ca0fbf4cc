/*
 * Reloads a group feed's posts, total and paging cursor by passing every state straight to
 * loadGroupFeed.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun refreshGroupFeed11(
    model: InboxModel,
    path: String,
    loading: MutableState<Boolean>,
    posts: MutableState<List<JSONObject>>,
    total: MutableState<JSONObject?>,
    before: MutableState<Int?>,
    error: MutableState<String?>,
) {
    // The arguments go in the same order, so any change to loadGroupFeed's signature must be
    // mirrored here.
    loadGroupFeed(model, path, loading, posts, total, before, error)
}
