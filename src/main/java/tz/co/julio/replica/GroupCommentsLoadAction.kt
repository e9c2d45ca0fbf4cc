/*
 * Packages a page load as a suspend block that takes a CoroutineScope, the shape that launch
 * accepts, so a caller can start a load from a stored cursor.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Coroutine body that loads the comment page starting at the given cursor.
internal class GroupCommentsLoadAction(
    private val cursor: Int,
    private val parentId: Int?,
    private val model: InboxModel,
    private val path: String,
    private val loading: MutableState<Boolean>,
    private val comments: MutableState<List<JSONObject>>,
    private val total: MutableIntState,
    private val before: MutableState<Int?>,
    private val error: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The cursor captured at construction is passed last, so a given instance always loads the
     * page that starts at that cursor.
     */
    override suspend fun invoke(p1: CoroutineScope): Unit = GroupCommentsLoad(parentId, model, path, loading, comments, total, before, error, cursor)
}
