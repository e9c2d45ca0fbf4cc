/*
 * Fetches the scheduled messages into caller-owned Compose states and shows an error row whose
 * button runs the same load again. Both functions share the busy, rows and error states, and the
 * button stays disabled while busy is set.
 */
package tz.co.julio.replica

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.concurrent.CancellationException

// Reloads the scheduled messages, deleting the one with id [remove] first when given.
fun scheduledMessagesSheetLoad(
    scope: CoroutineScope,
    model: InboxModel,
    busy: MutableState<Boolean>,
    rows: MutableState<List<JSONObject>>,
    error: MutableState<String?>,
    remove: Int? = null,
) {
    scope.launch {
        busy.value = true
        try {
            // The delete runs before the fetch, so the reloaded list no longer holds that item; if
            // the delete throws, the fetch is skipped and the error is shown instead.
            if (remove != null) model.api.call("sparks/scheduled/$remove", "DELETE")
            val response = model.api.call("sparks/scheduled") as JSONObject
            // A response without an items array clears the list rather than keeping the old rows.
            rows.value = response.optJSONArray("items")?.objects() ?: emptyList()
            error.value = null
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the scope is not shown as an error message.
            throw e
        } catch (e: Exception) {
            error.value = e.userMessage()
        } finally {
            // Cleared in finally, so the retry button is enabled again after failure or
            // cancellation.
            busy.value = false
        }
    }
}

// Error row of the scheduled messages list, with a button to load again.
@Composable
fun LazyItemScope.ScheduledMessagesError(
    message: String,
    scope: CoroutineScope,
    model: InboxModel,
    busy: MutableState<Boolean>,
    rows: MutableState<List<JSONObject>>,
    error: MutableState<String?>,
) {
    Text(message, color = MaterialTheme.colorScheme.error)
    TextButton(
        onClick = remember(scope, model) { { scheduledMessagesSheetLoad(scope, model, busy, rows, error) } },
        enabled = !busy.value,
    ) {
        Text("Retry")
    }
}
