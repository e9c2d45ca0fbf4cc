/*
 * Callback run after a reply to a nested comment is sent: it extends the parents list and clears
 * the reply target.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class GroupCommentsChildReplySentAction(
    private val comment: JSONObject,
    private val child: JSONObject,
    private val parents: MutableState<List<JSONObject>>,
    private val reply: MutableState<JSONObject?>,
) : () -> Unit {
    override fun invoke(): Unit {
        // The comment is appended before the child, so the list ends with the child.
        GroupCommentsSetParents(parents, GroupCommentsParents(parents) + comment + child)
        GroupCommentsSetReply(reply, null)
    }
}
