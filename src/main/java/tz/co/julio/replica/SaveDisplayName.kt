/*
 * Sends the trimmed draft name to the server with PUT and builds a copy of the shown profile that
 * carries the server's returned name. It then caches that copy under a per-person key and asks the
 * model to refresh. Errors land in the error state, and busy is cleared on every exit.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import org.json.JSONObject

// Saves the display name, then stores the updated profile in the offline history.
internal suspend fun saveDisplayName(
    model: InboxModel,
    id: Int,
    display: JSONObject,
    nameDraft: MutableState<String>,
    fresh: MutableState<JSONObject?>,
    editName: MutableState<Boolean>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val response = model.api.call(
            "people/$id/display-name",
            "PUT",
            json("name" to nameDraft.value.trim()),
        ) as JSONObject
        // The toString round trip makes a separate copy, so the caller's display object is left
        // unchanged.
        fresh.value = JSONObject(display.toString()).put("display_name", response.optString("display_name"))
        model.app.history.save("person:$id", fresh.value!!)
        model.refreshSoon()
        // The editor closes only after success, so after a failure the draft stays open for
        // another try.
        editName.value = false
    } catch (error_: CancellationException) {
        // Cancellation is rethrown so it is not shown as an error.
        throw error_
    } catch (error_: Exception) {
        error.value = userMessage(error_)
    } finally {
        busy.value = false
    }
}
