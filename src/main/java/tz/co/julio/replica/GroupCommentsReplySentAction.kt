/*
 * Runs after a reply to a top-level comment is sent: it appends that comment to parents, then
 * clears the reply target.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class GroupCommentsReplySentAction(
    private val comment: JSONObject,
    private val parents: MutableState<List<JSONObject>>,
    private val reply: MutableState<JSONObject?>,
) : () -> Unit {
    override fun invoke(): Unit {
        GroupCommentsSetParents(parents, GroupCommentsParents(parents) + comment)
        GroupCommentsSetReply(reply, null)
    }
}
