/*
 * Callback that opens the comment menu for a top-level comment by storing that comment in
 * commentMenu.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class GroupCommentsMenuAction(
    private val comment: JSONObject,
    private val commentMenu: MutableState<JSONObject?>,
) : () -> Unit {
    override fun invoke(): Unit = GroupCommentsSetCommentMenu(commentMenu, comment)
}
