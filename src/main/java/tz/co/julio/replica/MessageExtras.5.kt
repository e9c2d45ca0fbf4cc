/*
 * Shows a bottom sheet that lists the user's scheduled messages from InboxModel and lets each one
 * be cancelled. Three state holders (rows, busy, error) are shared by the load helper and the
 * per-row cancel handler, and both run on a scope tied to this composition. The list is fetched
 * once when the sheet first appears. A cancel then removes the row locally instead of fetching
 * again.
 */
package tz.co.julio.replica

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScheduledMessagesSheet(model: InboxModel, dismiss: () -> Unit) {
    // Each row is a raw JSON object, read through the keys id, body and scheduled_at.
    val rows = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // While true, this shows the progress bar, disables every cancel button and hides the
    // empty-list text.
    val busy = remember { mutableStateOf(false) }
    // Null after a successful call; otherwise the message is shown with a retry button, while any
    // rows from earlier stay listed.
    val error = remember { mutableStateOf<String?>(null) }
    // Coroutines launched here are cancelled when the sheet leaves composition.
    val scope = rememberCoroutineScope()

    // Reloads the scheduled messages, optionally cancelling one of them first.
    fun load(cancelId: Int? = null) {
        scope.launch {
            busy.value = true
            if (cancelId != null) model.cancelScheduledMessage(cancelId)
            model.scheduledMessages().onSuccess { list ->
                rows.value = list
                error.value = null
            }.onFailure { cause -> error.value = cause.message }
            busy.value = false
        }
    }

    // Keyed on Unit, so the fetch runs once when the sheet enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { load() }
    // Opens straight to the fully expanded state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    StableBottomSheet(onDismissRequest = dismiss, sheetState = sheetState) {
        // Takes at most 85% of the available height, so part of the screen above stays visible.
        LazyColumn(
            Modifier.fillMaxWidth().fillMaxHeight(0.85f).navigationBarsPadding(),
            contentPadding = PaddingValues(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item { Text(stringResource(R.string.scheduled_messages), style = MaterialTheme.typography.titleLarge) }
            if (busy.value) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
            error.value?.let { message ->
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(message, color = MaterialTheme.colorScheme.error)
                        TextButton(onClick = { load() }) { Text(stringResource(R.string.retry)) }
                    }
                }
            }
            // The empty text needs all three conditions, so it does not show during a load or next
            // to an error.
            if (!busy.value && error.value == null && rows.value.isEmpty()) {
                item { Text(stringResource(R.string.no_scheduled_messages), color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
            // Ids serve as lazy-list keys, so every row must have a distinct id; optInt gives 0
            // when the key is absent.
            items(rows.value, key = { it.optInt("id") }) { row ->
                Surface(shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.surfaceContainerLow, modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text(row.optString("body"), fontWeight = FontWeight.SemiBold)
                        // Passes the raw scheduled_at string through MessageTime.label into the
                        // scheduled_at format resource.
                        Text(stringResource(R.string.scheduled_at, MessageTime.label(row.optString("scheduled_at"))), color = MaterialTheme.colorScheme.onSurfaceVariant)
                        OutlinedButton(
                            onClick = {
                                val id = row.optInt("id")
                                scope.launch {
                                    busy.value = true
                                    // This handler calls the same model method as load but does
                                    // not refetch afterwards.
                                    model.cancelScheduledMessage(id).onSuccess {
                                        // Drops only the cancelled id, e.g. ids [3, 7, 9] after
                                        // cancelling 7 become [3, 9].
                                        rows.value = rows.value.filterNot { it.optInt("id") == id }
                                        error.value = null
                                    }.onFailure { cause -> error.value = cause.message ?: model.app.getString(R.string.cancel_scheduled_message) }
                                    busy.value = false
                                }
                            },
                            enabled = !busy.value,
                            modifier = Modifier.fillMaxWidth(),
                            shape = MaterialTheme.shapes.medium
                        ) { Text(stringResource(R.string.cancel_scheduled_message)) }
                    }
                }
            }
        }
    }
}
