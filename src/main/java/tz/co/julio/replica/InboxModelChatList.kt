package tz.co.julio.replica

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// A change to one chat for this user; the list then loads again and a failure shows as the error.
private fun InboxModel.changeChat(path: String, method: String = "POST", data: JSONObject? = null) {
    viewModelScope.launch { runCatching { api.call(path, method, data) }.onSuccess { refreshSoon() }.onFailure(::failure) }
}

/** Mutes the chat's alerts for [seconds]; -1 mutes until turned back on and 0 unmutes. */
fun InboxModel.muteChat(id: String, seconds: Int) = changeChat("conversations/$id/mute", data = json("seconds" to seconds))

/** Removes the chat and its history for this user; the other members keep theirs. */
fun InboxModel.deleteChat(id: String) = changeChat("conversations/$id", "DELETE")

/**
 * A row's swipe action: delete asks first and mute opens its sheet, through their state holders;
 * archive and hide go to the server, the row leaving the shown results at once.
 */
internal fun swipeChat(
    model: InboxModel,
    deleteChat: MutableState<JSONObject?>,
    muteChat: MutableState<String?>,
    results: MutableState<List<JSONObject>>,
    searchRevision: MutableIntState,
    item: JSONObject,
    action: String,
) {
    val id = item.optString("id")
    when (action) {
        "delete" -> deleteChat.value = item
        "mute" -> muteChat.value = id
        "archive", "hide" -> {
            results.value = results.value.filter { it.optString("id") != id }
            model.viewModelScope.launch {
                runCatching { model.api.call("conversations/$id/$action", "POST"); model.refresh() }.onFailure(model::failure)
                // The results are worked out again from the list as the server now has it (with the
                // row back after a failure).
                searchRevision.intValue += 1
            }
        }
    }
}
