package tz.co.julio.replica

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import org.json.JSONObject

// "Message" asks the server for a conversation with them and hands it off via startCall.
internal suspend fun startMessage(
    model: InboxModel,
    id: Int,
    kind: String,
    dismiss: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
) {
    busy.value = true
    try {
        val response = model.api.call("people/$id/message", "POST") as JSONObject
        model.startCall(response.getString("conversation_id"), kind)
        // Dismiss runs only after startCall returns, so a failure leaves things open and shows the
        // error.
        dismiss()
    } catch (error_: CancellationException) {
        // Cancellation is rethrown rather than reported to the user.
        throw error_
    } catch (error_: Exception) {
        error.value = userMessage(error_)
    } finally {
        busy.value = false
    }
}
