/*
 * Shows a dialog for reporting either an SMS sender or a single message, with a typed reason and a
 * consent toggle, then posts the report through the model's API. validReport gates the submit
 * button. Submission runs in the composition's coroutine scope and sets busy, which locks the
 * inputs, the cancel button and outside dismissal until the finally block clears it. Success and a
 * 409 reply both close the dialog with a notice. Any other failure keeps it open and shows an
 * error.
 */
package tz.co.julio.replica

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * Requires consent and a trimmed reason of 5 to 2000 characters. For example, "  spam  " trims to
 * 4 and is rejected, while "spam!" passes.
 */
internal fun validReport(reason: String, consent: Boolean): Boolean =
    consent && reason.trim().length in 5..2000

@Composable
internal fun ReportDialog(
    model: InboxModel,
    type: String,
    id: String,
    dismiss: () -> Unit,
) {
    // Keyed on type and id, so opening the dialog for another subject clears the reason and
    // consent. Busy and error below are not keyed and carry over.
    val reason = remember(type, id) { mutableStateOf("") }
    val consent = remember(type, id) { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Session identity captured when the dialog opens; the report is refused if it changes.
    val owner = remember { model.app.session.userId }
    // This token is both compared against the live session and sent with the request, so the
    // report goes out under the session that opened the dialog.
    val credential = remember { model.app.session.token }
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = { if (!busy.value) dismiss() },
        icon = { Icon(Icons.Filled.Warning, contentDescription = null) },
        title = { Text(copyText(if (type == "sms_sender") "Report SMS sender" else "Report message")) },
        text = { Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(copyText(if (type == "sms_sender")
                "Share this sender and your reason with Ciao moderators. Your SMS message contents are not uploaded. This is not a carrier spam complaint."
            else "Share this selected message with Ciao moderators. Other messages in this chat are not included."), style = MaterialTheme.typography.bodySmall)
            OutlinedTextField(reason.value, {
                // Input is cut at 2000 characters. The counter below shows the trimmed length, so
                // it can read lower than the raw text. Editing also clears any previous error.
                reason.value = it.take(2000)
                error.value = null
            }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value,
                label = { Text(copyText("Reason")) },
                minLines = 2, maxLines = 5,
                supportingText = { Text("${reason.value.trim().length}/2000 · ${copyText("At least 5 characters")}") })
            ToggleRow(if (type == "sms_sender") "I agree to share this sender for review"
            else "Include this message for review", consent.value) {
                // Toggling is ignored while a submission is in flight.
                if (!busy.value) consent.value = it
            }
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        } },
        confirmButton = {
            TextButton(enabled = !busy.value && validReport(reason.value, consent.value), onClick = {
                busy.value = true
                error.value = null
                scope.launch {
                    try {
                        // A failed check throws IllegalStateException with this message. The
                        // generic Exception handler catches it and turns it into the error text.
                        check(owner > 0 && model.app.session.userId == owner &&
                            credential != null && model.app.session.token == credential &&
                            !model.state.value.appLocked) {
                            "Unlock Ciao before reporting."
                        }
                        // Consent is sent as true because the button is only enabled once consent
                        // is on. The category is "spam" for SMS senders and "other" for anything
                        // else.
                        model.api.call("reports", "POST", json(
                            "subject_type" to type,
                            "subject_id" to id,
                            "category" to if (type == "sms_sender") "spam" else "other",
                            "description" to reason.value.trim(),
                            "consent" to true,
                        ), token = credential)
                        model.notice("Report submitted. Thank you.")
                        dismiss()
                    } catch (failure: CancellationException) {
                        // Rethrown so that cancelling the scope, such as when the dialog leaves
                        // composition, is not shown as an error.
                        throw failure
                    } catch (failure: ApiFailure) {
                        // A 409 reply counts as an existing open report, so the dialog closes with
                        // a notice instead of showing an error.
                        if (failure.status == 409) {
                            model.notice("You already have an open report for this item.")
                            dismiss()
                        } else error.value = userMessage(failure)
                    } catch (failure: Exception) { error.value = userMessage(failure) }
                    finally { busy.value = false }
                }
            }) { if (busy.value) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Text(copyText("Submit report")) }
        },
        dismissButton = { TextButton(enabled = !busy.value, onClick = dismiss) { Text(copyText("Cancel")) } },
    )
}
