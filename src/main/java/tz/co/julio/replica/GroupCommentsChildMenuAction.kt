/*
 * Turns a tap on a nested reply into a callback that stores that reply as the open comment menu.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class GroupCommentsChildMenuAction(
    private val child: JSONObject,
    private val commentMenu: MutableState<JSONObject?>,
) : () -> Unit {
    override fun invoke(): Unit = GroupCommentsSetCommentMenu(commentMenu, child)
}
