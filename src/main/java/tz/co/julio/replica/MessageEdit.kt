/*
 * Decides whether the signed-in user may still edit a message, and shows a dialog that sends the
 * edit. canEditMessage rules out messages from others, queued messages and stickers. It then
 * passes the message's parsed creation time, and whether another member has read it, to
 * messageEditAllowed. MessageEditor keeps the draft in local state and captures the conversation,
 * user id and token at first composition. It closes when any of these stops matching, and on Save
 * it sends a PATCH whose returned message goes to the model.
 */
package tz.co.julio.replica

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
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
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * True only for a positive creation time that is at most 60,000 ms old, or for a message not yet
 * seen. For example, a message 90 s old and unseen is allowed, one 90 s old and seen is not, and a
 * creation time of 0 always fails.
 */
fun messageEditAllowed(createdMillis: Long, now: Long, seen: Boolean): Boolean =
    createdMillis > 0 && (now - createdMillis <= 60_000L || !seen)

fun canEditMessage(message: JSONObject, state: InboxState): Boolean {
    val ownMessage = state.user?.optInt("id") == message.optInt("sender_id")
    if (!ownMessage || message.optString("delivery") == "queued" || message.optString("sticker_id").let { it.isNotEmpty() && it != "null" }) return false
    // If the thread or its member list is absent, there are no members to check, so the message
    // counts as unread.
    val members = state.thread?.optJSONArray("members")?.objects().orEmpty()
    // Another member who joined before the message and has read past it
    val opened = members.any { member ->
        member.optInt("id") != message.optInt("sender_id") &&
            member.optInt("joined_sequence") < message.optInt("sequence") &&
            member.optInt("last_read_sequence") >= message.optInt("sequence")
    }
    // A created_at that fails to parse falls back to 0, which messageEditAllowed rejects.
    return messageEditAllowed(
        runCatching { ServerTime.instant(message.optString("created_at")).toEpochMilli() }.getOrDefault(0L),
        System.currentTimeMillis(),
        opened,
    )
}

@Composable
fun MessageEditor(message: JSONObject, model: InboxModel, dismiss: () -> Unit) {
    var body by remember { mutableStateOf(message.optString("body").takeUnless { it == "null" }.orEmpty()) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val state by model.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // These values are captured once, so later changes to the active conversation, the user or the
    // token can be detected by comparing against them.
    val target = remember { state.active }
    val user = remember { model.app.session.userId }
    val token = remember { model.app.session.token }
    val liveUser = state.user?.optInt("id")
    // Close the editor when the conversation, the account or the lock state changes
    LaunchedEffect(state.active, liveUser, state.appLocked) {
        if (state.active != target || state.user?.optInt("id") != user || state.appLocked) dismiss()
    }
    AlertDialog(
        onDismissRequest = { if (!saving) dismiss() },
        icon = { Icon(Icons.Default.Edit, contentDescription = null) },
        title = { Text(copyText("Edit message")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Input is cut to 16,000 characters on every change.
                OutlinedTextField(
                    body,
                    { body = it.take(16_000) },
                    Modifier.fillMaxWidth().heightIn(max = 260.dp),
                    enabled = !saving,
                    label = { Text(copyText("Message")) },
                )
                Text(copyText("Edit within one minute, or until someone reads it."), style = MaterialTheme.typography.bodySmall)
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        dismissButton = { TextButton(dismiss, enabled = !saving) { Text(copyText("Cancel")) } },
        confirmButton = {
            TextButton({
                // Disables the field and both buttons, and clears any previous error before the
                // request.
                saving = true; error = null
                scope.launch {
                    // If the session changed, nothing is sent and the dialog stays open.
                    // Cancellation is rethrown so the coroutine stops normally. Any other failure
                    // becomes the error text, and saving is reset in every case.
                    try {
                        // Skip the request if the session changed since the editor opened
                        if (model.app.session.userId == user && model.app.session.token == token) {
                            val reply = model.api.call("conversations/$target/messages/${message.getInt("id")}", "PATCH", json("body" to body), token = token) as JSONObject
                            // target cannot be null here, because the Save button is disabled
                            // while it is null.
                            model.acceptEdit(target!!, reply.getJSONObject("message")); dismiss()
                        }
                    } catch (e: CancellationException) { throw e } catch (e: Exception) { error = userMessage(e) } finally { saving = false }
                }
            }, enabled = !saving && body.isNotBlank() && target != null) {
                if (saving) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Text(copyText("Save"))
            }
        },
    )
}
