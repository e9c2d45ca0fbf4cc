/*
 * Reloads a group's comments, or the replies under parentId, by handing the whole refresh to
 * loadGroupComments.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun refreshGroupComments(
    path: String,
    parentId: Int?,
    model: InboxModel,
    loading: MutableState<Boolean>,
    comments: MutableState<List<JSONObject>>,
    total: MutableIntState,
    before: MutableState<Int?>,
    error: MutableState<String>,
) {
    // The arguments are reordered here: loadGroupComments takes parentId first and model before
    // path.
    loadGroupComments(parentId, model, path, loading, comments, total, before, error)
}
