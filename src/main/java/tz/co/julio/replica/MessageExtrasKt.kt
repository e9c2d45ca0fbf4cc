/*
 * Shows one conversation's cloud draft and lets the user load it into the composer, overwrite it
 * with the composer text, or clear it. On opening, the dialog captures the session's user and
 * token, then fetches the draft once per conversation. The fetch and the save share a single busy
 * flag, so only one request runs at a time. Every result is applied only while isCurrent still
 * matches the captured user and token, so responses that arrive after an account switch, logout or
 * client lock are dropped.
 */
package tz.co.julio.replica

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// True while the session still belongs to the user and token the dialog was opened with.
private fun isCurrent(model: InboxModel, owner: Int, token: String): Boolean =
    model.app.session.userId == owner &&
        model.app.session.token == token &&
        !model.app.session.clientLocked

/**
 * Fetches the draft into remote and clears any earlier error on success; a failure sets error
 * instead, and busy is reset in finally whatever the outcome.
 */
private fun CoroutineScope.loadDraft(
    busy: MutableState<Boolean>,
    model: InboxModel,
    owner: Int,
    token: String,
    conversation: String,
    remote: MutableState<JSONObject?>,
    error: MutableState<String?>,
) {
    // Returning here leaves remote null, so the dialog shows only its Close button.
    if (busy.value || !isCurrent(model, owner, token)) return
    busy.value = true
    launch {
        try {
            // A response that is not a JSONObject throws ClassCastException, which the Exception
            // branch below shows as an error.
            val value = model.api.call("conversations/$conversation/draft", token = token) as JSONObject
            if (isCurrent(model, owner, token)) {
                remote.value = value
                error.value = null
            }
        } catch (caught: CancellationException) {
            // Rethrown so that cancellation, such as the dialog leaving composition, is never
            // shown to the user as an error.
            throw caught
        } catch (caught: Exception) {
            if (isCurrent(model, owner, token)) error.value = userMessage(caught)
        } finally { busy.value = false }
    }
}

@Composable
internal fun CloudDraftDialog(model: InboxModel, conversation: String, body: String, onRestore: (String) -> Unit, onDismiss: () -> Unit) {
    // These keyless remembers fix the owner and token at the moment the dialog opens; isCurrent
    // compares the live session against them.
    val owner = remember { model.app.session.userId }
    val token = remember { model.app.session.token.orEmpty() }
    val scope = rememberCoroutineScope()
    // Keyed on conversation, so switching chats resets the draft, error, busy flag and chosen
    // mode.
    val remoteState = remember(conversation) { mutableStateOf<JSONObject?>(null) }
    var remote by remoteState
    val errorState = remember(conversation) { mutableStateOf<String?>(null) }
    var error by errorState
    val busyState = remember(conversation) { mutableStateOf(false) }
    var busy by busyState
    var replace by remember(conversation) { mutableStateOf(false) }
    var clear by remember(conversation) { mutableStateOf(false) }
    // The fetch runs in the remembered scope, not the effect's own scope, so a key change does not
    // cancel an in-flight request; only leaving composition does.
    LaunchedEffect(conversation, token) {
        scope.loadDraft(busyState, model, owner, token, conversation, remoteState, errorState)
    }
    fun save() {
        // A save needs a loaded draft and no error. Error is cleared only by a successful fetch,
        // so one failure blocks saving for this conversation.
        if (busy || !isCurrent(model, owner, token) || remote == null || error != null) return
        // This is the revision read at load time; if it read 7, then 7 is sent even when the cloud
        // has moved on since.
        val revision = remote!!.getInt("revision")
        // Clearing saves a blank draft, whatever the composer holds.
        val text = if (clear) "" else body
        busy = true
        scope.launch {
            try {
                model.api.call(
                    "conversations/$conversation/draft",
                    method = "PUT",
                    body = json("body" to text, "revision" to revision),
                    token = token,
                )
                if (isCurrent(model, owner, token)) {
                    // A composer of only spaces also reports "cleared", because the check is
                    // isBlank.
                    model.notice(if (text.isBlank()) "Saved draft cleared." else "Draft saved.")
                    onDismiss()
                }
            } catch (caught: CancellationException) {
                throw caught
            } catch (caught: Exception) {
                if (isCurrent(model, owner, token)) error = userMessage(caught)
            } finally { busy = false }
        }
    }
    AlertDialog(
        onDismissRequest = if (busy) ({}) else onDismiss,
        title = { Text("Cloud draft") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                val draft = remote
                if (draft != null) {
                    Text("Revision ${draft.getInt("revision")}\nUpdated ${draft.optString("updated", "never")}")
                    // The mode buttons set replace and clear; when both are false the dialog is in
                    // load mode.
                    TextButton({ replace = true; clear = false }) { Text("Save this chat to cloud") }
                    TextButton({ replace = false; clear = false }) { Text("Load cloud draft for this chat") }
                    TextButton({ clear = true; replace = false }) { Text("Clear cloud draft for this chat") }
                    if (replace) Text("Replace cloud draft at revision ${draft.getInt("revision")}? Cloud changes made since the last refresh will be overwritten.")
                    if (replace || clear) {
                        TextButton(::save, enabled = !busy && error == null) { Text(if (clear) "Confirm clear" else "Confirm save") }
                    } else {
                        TextButton(
                            {
                                // Loading is purely local and sends no request; optString returns
                                // an empty string when the draft has no body.
                                onRestore(draft.optString("body"))
                                model.notice("Cloud draft loaded into composer.")
                                onDismiss()
                            },
                            enabled = !busy && error == null,
                        ) { Text("Confirm load") }
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onDismiss, enabled = !busy) { Text("Close") } },
    )
}
