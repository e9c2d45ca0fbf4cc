/*
 * Wraps a like on a top-level comment as a no-argument click callback that holds the shared feed
 * state.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class GroupCommentsLikeAction(
    private val comment: JSONObject,
    private val model: InboxModel,
    private val path: String,
    private val scope: CoroutineScope,
    private val parentId: Int?,
    private val loading: MutableState<Boolean>,
    private val comments: MutableState<List<JSONObject>>,
    private val total: MutableIntState,
    private val before: MutableState<Int?>,
    private val error: MutableState<String>,
) : () -> Unit {
    /**
     * Forwards every captured holder unchanged and passes the liked comment as the final argument.
     */
    override fun invoke(): Unit = GroupCommentsLike(model, path, scope, parentId, loading, comments, total, before, error, comment)
}
