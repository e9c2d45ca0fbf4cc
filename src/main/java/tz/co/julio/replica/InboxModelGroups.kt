package tz.co.julio.replica

import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

/** A request whose answer the screen doesn't wait for: onSuccess runs after it, a failure shows as a notice. */
fun InboxModel.action(path: String, data: JSONObject?, method: String = "POST", onSuccess: () -> Unit) {
    viewModelScope.launch {
        try {
            api.call(path, method, data)
            onSuccess()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            notice(error.userMessage())
        }
    }
}

/** Which group's chat is on screen, while its posts or chat show. */
internal fun InboxModel.groupChatVisibility(group: String, visible: Boolean) {
    if (visible) groupChatView = group else if (groupChatView == group) groupChatView = null
}

/** Tells the open chat's other members whether this person is typing. */
internal fun InboxModel.typing(active: Boolean) {
    val id = state.value.active ?: return
    viewModelScope.launch { runCatching { api.call("conversations/$id/typing", "POST", json("typing" to active)) } }
}

/** A message the server answered a Together change with: kept in the chat's history and shown while the chat is open. */
internal suspend fun InboxModel.acceptPlanMessage(conversation: String, message: JSONObject, owner: Int) {
    if (app.session.userId != owner) return
    app.history.read("thread:$conversation", owner)?.optJSONObject("thread")?.let { app.history.applyPage(conversation, it, listOf(message), expectedOwner = owner) }
    if (state.value.active == conversation) mutable.update { it.copy(messages = it.messages.filterNot { row -> row.optInt("id") == message.optInt("id") } + message) }
}
