/*
 * Sends the composed message to the destination's thread and clears the draft. It then reloads the
 * business content, or reports that the message was queued. busy stays true for the whole attempt.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import java.util.UUID
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

suspend fun sendMessage(
    model: InboxModel,
    dest: BusinessDestination,
    busy: MutableState<Boolean>,
    client: MutableState<String>,
    message: MutableState<String>,
    media: MutableState<List<JSONObject>>,
    path: String,
    loading: MutableState<Boolean>,
    search: MutableState<String>,
    data: MutableState<JSONObject>,
    reports: MutableState<List<JSONObject>>,
    offline: MutableState<Boolean>,
    product: MutableState<JSONObject?>,
    consent: MutableState<Boolean>,
    storeMuted: MutableState<Boolean>,
    error: MutableState<String?>
) {
    // The finally block resets busy, so it returns to false on success, on failure and on
    // cancellation.
    busy.value = true
    try {
        // If dest.thread is null, !! throws before anything is sent, and userMessage reports it
        // below. Each media object must hold a string id, or getString throws.
        val sent = sendBusinessMessage(model, dest.thread!!, json(
            "client_id" to client.value, "body" to message.value, "media_ids" to JSONArray(media.value.map { it.getString("id") })
        ))
        // The draft is cleared and a new client_id is made whether sent is true or false. The old
        // id stays with the request just made.
        message.value = ""
        media.value = emptyList()
        client.value = UUID.randomUUID().toString()
        if (sent) loadBusiness(path, model, dest, loading, search, data, reports, offline, product, consent, storeMuted, error)
        else error.value = "Queued securely. Sending when connected."
    } catch (e: Exception) {
        // Cancellation is rethrown so the coroutine stops instead of showing it as an error.
        if (e is CancellationException) throw e
        error.value = userMessage(e)
    } finally { busy.value = false }
}
