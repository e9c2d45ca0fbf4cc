/*
 * Deletes the moments marked in deletingIds, then dismisses the screen, or shows an error if the
 * deletion fails.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun deleteSelectedMoments(
    model: InboxModel,
    items: List<JSONObject>,
    onDismiss: () -> Unit,
    deletingIds: MutableState<Set<String>>,
    error: MutableState<String>,
    confirmDelete: MutableState<Boolean>,
    paused: MutableState<Boolean>,
    deleting: MutableState<Boolean>
) {
    try {
        model.deleteMoments(items.filter { deletingIds.value.contains(it.optString("id")) })
        onDismiss()
    } catch (e: Exception) {
        // Cancellation is rethrown so the coroutine still stops; any other failure clears the
        // confirm and pause flags.
        if (e is CancellationException) throw e
        error.value = userMessage(e)
        confirmDelete.value = false
        paused.value = false
    } finally {
        // Runs on success, failure and cancellation alike.
        deleting.value = false
    }
}
