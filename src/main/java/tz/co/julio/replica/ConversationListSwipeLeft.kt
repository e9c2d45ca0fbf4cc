/*
 * Wraps a left swipe on a conversation row as a callback that hands the row, the model and the
 * shared dialog and search states to swipeChat.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** Runs the configured left swipe action on a conversation row. */
internal class ConversationListSwipeLeft(
    private val item: JSONObject,
    private val swipe: JSONObject,
    private val model: InboxModel,
    private val deleteChat: MutableState<JSONObject?>,
    private val muteChat: MutableState<String?>,
    private val results: MutableState<List<JSONObject>>,
    private val searchRevision: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // The action is read from conversation_left in swipe on every swipe, falling back to
        // "archive" when the key is absent.
        swipeChat(
            model,
            deleteChat,
            muteChat,
            results,
            searchRevision,
            item,
            swipe.optString("conversation_left", "archive"),
        )
    }
}
