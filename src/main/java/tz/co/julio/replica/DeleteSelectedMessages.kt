/*
 * Runs the device delete off the main thread, then updates the shared Compose state so the
 * transcript, selection and confirm dialog reflect the outcome.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Deletes the typed selection through DefaultSms, then removes only those exact
// row ids from the loaded transcript. On failure the device history is refreshed.
internal suspend fun deleteSelectedMessages(
    carrier: CarrierSms,
    model: InboxModel,
    owner: Int,
    number: String,
    selected: List<JSONObject>,
    messages: MutableState<List<JSONObject>>,
    selection: MutableState<Set<String>>,
    confirmDelete: MutableState<Boolean>,
    failure: MutableState<String?>,
    deleting: MutableState<Boolean>,
) {
    try {
        withContext(Dispatchers.IO) { DefaultSms.removeMessages(model.app, owner, number, selected) }
        // A set of ids makes each transcript row's membership check cheap.
        val ids = selected.mapTo(linkedSetOf()) { it.optString("id") }
        messages.value = messages.value.filterNot { it.optString("id") in ids }
        selection.value = emptySet()
        confirmDelete.value = false
    } catch (cancelled: CancellationException) {
        // Rethrown so a cancelled coroutine is not shown to the user as a delete failure.
        throw cancelled
    } catch (error: Exception) {
        failure.value = userMessage(error)
        confirmDelete.value = false
        carrier.store.refreshDeviceHistory()
    } finally {
        // Runs after success, failure or cancellation, so the deleting flag never stays set.
        deleting.value = false
    }
}
