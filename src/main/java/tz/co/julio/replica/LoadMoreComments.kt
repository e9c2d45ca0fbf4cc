/*
 * Suspending wrapper that passes every argument to load, moving cursor to the last position, so
 * load alone decides how the shared states change.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun loadMoreComments(
    cursor: Int,
    model: InboxModel,
    base: String,
    loading: MutableState<Boolean>,
    parents: MutableState<List<JSONObject>>,
    comments: MutableState<List<JSONObject>>,
    before: MutableState<Int?>,
    error: MutableState<String>,
) = load(model, base, loading, parents, comments, before, error, cursor)
