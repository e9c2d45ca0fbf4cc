package tz.co.julio.replica

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/** Tells the server an open-once message was closed, under the token it was opened with, so it is not offered again. */
fun InboxModel.closeOnce(conversation: String, message: Int, token: String) {
    viewModelScope.launch {
        // The server's copy then shows the message spent.
        runCatching {
            api.call("conversations/$conversation/messages/$message/close", "POST", expectedToken = token)
            refreshMessage(message)
        }.onFailure(::failure)
    }
}

/** A temporary message's photo or video has shown on screen: the server starts its fade from here. */
fun InboxModel.fadeMediaReady(message: Int, resource: String) {
    val conversation = mutable.value.active ?: return
    // Only media of a temporary message carries its message id.
    if (message <= 0) return
    viewModelScope.launch {
        runCatching { api.call("conversations/$conversation/messages/$message/fade/ready", "POST", json("resource_id" to resource)) }.onFailure(::failure)
    }
}
