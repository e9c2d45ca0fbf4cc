/*
 * Callback that stores a top-level comment as the target of the reply being composed.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class GroupCommentsReplyAction(
    private val comment: JSONObject,
    private val reply: MutableState<JSONObject?>,
) : () -> Unit {
    override fun invoke(): Unit = GroupCommentsSetReply(reply, comment)
}
