/*
 * Compose screens for SMS sender safety: a dialog that blocks or unblocks one number, a bottom
 * sheet that lists blocked SMS contacts and confirms an unblock, and a sheet for choosing a sender
 * to report. Each screen reads block state through model.app.smsBlocks. The real work is handed to
 * suspend helpers launched on a composition-scoped coroutine, and those helpers get lambdas so
 * they can write back error text, busy state or selection. The blocked list reloads whenever the
 * smsBlocks change flow emits a new revision.
 */
package tz.co.julio.replica

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.text.take
import kotlin.text.trim

@Composable
fun SmsBlockConfirmation(
    number: String,
    model: InboxModel,
    dismiss: () -> Unit,
) {
    // This one value picks both the action given to the helper and every label in the dialog. When
    // it is true, confirming unblocks; otherwise confirming blocks.
    val blocked = model.app.smsBlocks.blocked(number)
    val scope = rememberCoroutineScope()
    // While this is true, both buttons are disabled and outside taps do not dismiss, so a second
    // action cannot start before the first one finishes.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = { if (!busy) dismiss() },
        confirmButton = {
            TextButton(
                onClick = {
                    busy = true
                    scope.launch {
                        // Busy is only ever set true here, so any reset of it, and closing the
                        // dialog, has to come from the setBusy and dismiss callbacks passed to the
                        // helper.
                        confirmSmsBlockAction(
                            model = model,
                            dismiss = dismiss,
                            number = number,
                            blocked = blocked,
                            setError = { error = it },
                            setBusy = { busy = it },
                        )
                    }
                },
                enabled = !busy,
            ) { Text(copyText(if (blocked) "Unblock" else "Block SMS")) }
        },
        dismissButton = { TextButton(onClick = dismiss, enabled = !busy) { Text("Cancel") } },
        icon = { Icon(Icons.Default.Warning, contentDescription = null) },
        title = { Text(copyText(if (blocked) "Unblock SMS contact?" else "Block SMS contact?")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(number)
                Text(
                    if (blocked) {
                        copyText("Allow new SMS from this sender in Ciao again. Messages dropped while blocked cannot be restored.")
                    } else {
                        copyText("Block this sender’s SMS in Ciao on this phone, including after logout. Existing history is not deleted. Other SMS apps and carrier delivery are not controlled by Ciao. To stop saving incoming SMS to the shared phone inbox, keep Ciao as your default SMS app.")
                    },
                )
                // Shows whatever message the helper reported through setError, below the
                // explanation.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}

@Composable
fun SmsBlockedContacts(model: InboxModel, dismiss: () -> Unit) {
    // Each new value from the changes flow becomes a new key for the LaunchedEffect below.
    // Collection pauses while the lifecycle is below the started state.
    val revision by model.app.smsBlocks.changes.collectAsStateWithLifecycle()
    var rows by remember { mutableStateOf(emptyList<SmsBlockedContact>()) }
    var error by remember { mutableStateOf<String?>(null) }
    var selected by remember { mutableStateOf<SmsBlockedContact?>(null) }
    val scope = rememberCoroutineScope()
    // Reload the list whenever the stored blocks change.
    LaunchedEffect(revision) {
        try {
            // Loading runs on the IO dispatcher. If revision changes mid-load, the running effect
            // is cancelled and restarted with the new key.
            rows = withContext(Dispatchers.IO) { loadSmsBlockedContacts(model) }
        } catch (cancelled: CancellationException) {
            // Rethrown so that cancellation, from a key change or from leaving composition, ends
            // the coroutine instead of showing up as an error.
            throw cancelled
        } catch (caught: Exception) {
            error = caught.userMessage()
        }
    }
    StableBottomSheet(onDismissRequest = dismiss) {
        Column(
            Modifier.fillMaxWidth().navigationBarsPadding().padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(copyText("Blocked SMS contacts"), style = MaterialTheme.typography.titleLarge)
            Text(
                copyText("SMS blocks are kept on this phone, including after logout. Phone calls and Ciao account blocks are managed separately."),
                style = MaterialTheme.typography.bodySmall,
            )
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // Because rows starts empty, this message also shows until the first load completes,
            // and it stays if that load fails.
            if (rows.isEmpty()) Text(copyText("No blocked SMS contacts."))
            // The height is capped at 420 dp so a long list scrolls inside the sheet.
            LazyColumn(Modifier.heightIn(max = 420.dp)) {
                // Keying by the row key lets items keep their state when the whole list is
                // replaced after a reload.
                items(rows, key = { it.key }) { row ->
                    SmsBlockedContactItem(row, onSelect = { selected = row })
                }
            }
        }
    }
    // A tapped row opens this confirmation. It closes when selected is cleared, by Cancel, an
    // outside tap or the helper's first callback.
    selected?.let { contact ->
        AlertDialog(
            onDismissRequest = { selected = null },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // The first lambda closes the dialog, and the second sets the sheet's
                        // error line. No busy flag guards this button.
                        unblockSmsContact(model, contact, { selected = null }, { error = it })
                    }
                }) { Text("Unblock") }
            },
            dismissButton = { TextButton(onClick = { selected = null }) { Text("Cancel") } },
            title = { Text("Unblock SMS contact") },
            text = { Text(contact.number ?: copyText("This saved sender can send you SMS again in Ciao.")) },
        )
    }
}

@Composable
fun SmsReporting(
    model: InboxModel,
    senders: List<String>,
    dismiss: () -> Unit,
) {
    // Holds the sender chosen for reporting. Once it is set, this composable shows ReportDialog
    // instead of the sheet.
    var selected by remember { mutableStateOf<String?>(null) }
    var sender by remember { mutableStateOf("") }
    // The early return skips the sheet entirely, so ReportDialog and the sheet are never shown
    // together. ReportDialog receives the outer dismiss rather than a reset of selected.
    selected?.let { ReportDialog(model, "sms_sender", it, dismiss); return }
    StableBottomSheet(onDismissRequest = dismiss) {
        Column(
            Modifier.fillMaxWidth().navigationBarsPadding().padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(copyText("Report SMS sender"), style = MaterialTheme.typography.titleLarge)
            Text(copyText("Choose a sender. You will review what is shared before submitting. Reporting does not block automatically."), style = MaterialTheme.typography.bodySmall)
            OutlinedTextField(
                value = sender,
                onValueChange = { sender = it.take(64) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Phone number") },
                singleLine = true,
            )
            // This is recomputed from the raw text on each recomposition. The button is enabled
            // only when smsBlockSender returns non-null.
            val canReport = smsBlockSender(sender) != null
            TextButton(
                onClick = { selected = canonicalSmsNumber(model.app, sender.trim()) },
                enabled = canReport,
            ) { Text("Review report") }
            LazyColumn(Modifier.heightIn(max = 300.dp)) {
                // Duplicates are removed, keeping the first occurrence, so senders a, b, a show
                // two options.
                val choices = senders.distinct()
                items(choices) { choice -> SmsSenderOption(choice, onSelect = { selected = choice }) }
            }
        }
    }
}
