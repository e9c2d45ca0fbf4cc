/*
 * Callback that marks a nested reply as the target of the reply being composed.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class GroupCommentsChildReplyAction(
    private val child: JSONObject,
    private val reply: MutableState<JSONObject?>,
) : () -> Unit {
    override fun invoke(): Unit = GroupCommentsSetReply(reply, child)
}
