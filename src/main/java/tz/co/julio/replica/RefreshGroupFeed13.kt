/*
 * Reloads a group feed's posts, total and cursor by forwarding every state to loadGroupFeed.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun refreshGroupFeed13(
    model: InboxModel,
    path: String,
    loading: MutableState<Boolean>,
    posts: MutableState<List<JSONObject>>,
    total: MutableState<JSONObject?>,
    before: MutableState<Int?>,
    error: MutableState<String?>,
) {
    // The arguments keep loadGroupFeed's order, so its signature changes must be repeated here.
    loadGroupFeed(model, path, loading, posts, total, before, error)
}
