/*
 * Shows a confirmation dialog for the group invite token held on the model: it first fetches the
 * group's name, then on confirm posts the join and opens the returned conversation. The dialog is
 * drawn only while a token is set, a user is signed in, the app is unlocked and no phone is
 * required, and clearing model.groupInvite closes it. The local name, error and busy values are
 * keyed to the token, so a new invite starts fresh. While busy, dismissal and repeat joins are
 * blocked.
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun GroupInvitePrompt(model: InboxModel) {
    val token = model.groupInvite ?: return
    val state by model.state.collectAsState()
    // In these cases the dialog is not drawn, but model.groupInvite stays set, so the prompt comes
    // back once the user unlocks or completes the phone step.
    if (state.user == null || state.appLocked || state.user?.optBoolean("phone_required") == true) return
    val scope = rememberCoroutineScope()
    var name by remember(token) { mutableStateOf("") }
    var error by remember(token) { mutableStateOf<String?>(null) }
    var busy by remember(token) { mutableStateOf(false) }
    // Keyed on the token, so a new token cancels the old lookup and starts another. A failed
    // lookup sets error, which keeps Join disabled for this token.
    LaunchedEffect(token) {
        try {
            name = model.api.call("group-invite/$token").optString("name")
        } catch (exception: Exception) {
            // Cancellation is rethrown so that leaving composition or changing the token ends the
            // lookup instead of showing an error.
            if (exception is CancellationException) throw exception; error = exception.userMessage()
        }
    }
    AlertDialog(
        onDismissRequest = { if (!busy) model.groupInvite = null },
        confirmButton = {
            TextButton(
                onClick = {
                    busy = true
                    scope.launch {
                        try {
                            val result = model.api.call("group-invite/$token", "POST")
                            // The prompt stays until the chat is open: closing it first would cancel the opening.
                            model.open(result.getString("conversation_id"))
                            model.groupInvite = null
                        } catch (exception: Exception) {
                            if (exception is CancellationException) throw exception
                            error = exception.userMessage()
                        } finally {
                            // Runs after success and failure alike, so the dismiss button is
                            // enabled again after an error, while Join stays disabled because
                            // error is now set.
                            busy = false
                        }
                    }
                },
                enabled = name.isNotBlank() && error == null && !busy,
            ) {
                Text(copyText("Join group"))
            }
        },
        dismissButton = {
            TextButton(onClick = { model.groupInvite = null }, enabled = !busy) {
                Text(copyText("Don't join"))
            }
        },
        title = { Text(copyText("Confirm group invitation")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Until the lookup returns, name is blank, so the placeholder shows and Join stays
                // disabled.
                Text(name.ifBlank { "Checking invitation…" })
                Text(copyText("Review this group before joining. Joining does not share older private messages."))
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            }
        },
    )
}
