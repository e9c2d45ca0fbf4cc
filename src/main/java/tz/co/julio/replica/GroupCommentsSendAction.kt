/*
 * Wraps sending a comment as a no-argument callback. It captures the composer state (body, reply
 * target and stickers flag), the busy and request holders, and the feed's list, total, cursor and
 * error holders.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class GroupCommentsSendAction(
    private val id: String,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val model: InboxModel,
    private val path: String,
    private val parentId: Int?,
    private val request: MutableState<String>,
    private val body: MutableState<String>,
    private val reply: MutableState<JSONObject?>,
    private val stickers: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val comments: MutableState<List<JSONObject>>,
    private val total: MutableIntState,
    private val before: MutableState<Int?>,
    private val error: MutableState<String>,
) : () -> Unit {
    /**
     * Argument order here differs from the constructor, with id moved to the end, so any new field
     * must be placed correctly in both lists.
     */
    override fun invoke(): Unit = GroupCommentsSend(scope, busy, model, path, parentId, request, body, reply, stickers, loading, comments, total, before, error, id)
}
