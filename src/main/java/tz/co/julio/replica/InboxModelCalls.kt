package tz.co.julio.replica

import android.content.Intent
import androidx.core.telecom.CallEndpointCompat
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

// The call screen's actions on the model; each failure shows as the call's or the model's error.

internal fun InboxModel.mic() {
    viewModelScope.launch { runCatching { app.calls.toggleMic() }.onFailure { app.calls.captureUnavailable(userMessage(it)) } }
}

internal fun InboxModel.camera() {
    viewModelScope.launch { runCatching { app.calls.toggleCamera() }.onFailure { app.calls.captureUnavailable(userMessage(it)) } }
}

/** Starts sharing with the consent's data, or stops with null. */
internal fun InboxModel.shareScreen(data: Intent?) {
    viewModelScope.launch { runCatching { app.calls.share(data) }.onFailure { app.calls.captureUnavailable(userMessage(it)) } }
}

/** Moves the call's audio to the endpoint through the system call. */
internal suspend fun InboxModel.route(endpoint: CallEndpointCompat) {
    runCatching { app.telecom.route(endpoint) }.onFailure { app.calls.captureUnavailable(userMessage(it)) }
}

internal fun InboxModel.audioProfile(value: String) {
    viewModelScope.launch { runCatching { applyAudioProfile(this@audioProfile, value) }.onFailure(::failure) }
}

internal suspend fun InboxModel.call(path: String, data: JSONObject): JSONObject = api.call(path, "POST", data)

/** A command to the call's media server, sent over the room's data channel. */
internal suspend fun InboxModel.sfuCommand(command: String, data: JSONObject) {
    val room = app.calls.room ?: error("The call has ended.")
    room.localParticipant.publishData(data.put("command", command).toString().toByteArray()).getOrThrow()
}

/** Leaves the waiting room without joining. */
internal fun InboxModel.cancelWaiting() {
    waiting?.cancel()
    waiting = null
    mutable.update { it.copy(waitingRoom = null) }
}

private val pendingKeys = mutableSetOf<String>()

/** Runs the action once at a time per key; a second tap while it runs does nothing. */
internal fun InboxModel.runPending(key: String, action: suspend InboxModel.() -> Unit) {
    if (!pendingKeys.add(key)) return
    viewModelScope.launch {
        try { action() } catch (error: Exception) { failure(error) } finally { pendingKeys.remove(key) }
    }
}
