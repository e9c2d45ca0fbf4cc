/*
 * Shows the Manager sessions returned by the API and lets the user disconnect one after confirming
 * in a dialog. Three remembered states drive the screen: the rows from the last successful load,
 * the session awaiting confirmation, and the latest error text. Confirming sends a DELETE for that
 * session's id, then reloads the list.
 */
package tz.co.julio.replica

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

import org.json.JSONObject

@Composable
fun ManagerConnections(model: InboxModel) {
    val scope = rememberCoroutineScope()
    val rows = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val revoke = remember { mutableStateOf<JSONObject?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // On success this replaces the rows and clears the error. On failure it keeps the old rows and
    // sets the error. Cancellation is rethrown so that leaving the screen does not show an error.
    suspend fun load() {
        try { rows.value = model.api.call("manager-connections").getJSONArray("sessions").objects(); error.value = null }
        catch (e: CancellationException) { throw e }
        catch (e: Exception) { error.value = e.userMessage() }
    }
    // The Unit key runs the first load once on entering composition, not on each recomposition.
    LaunchedEffect(Unit) { load() }
    Text("Ciao Manager has separate business sessions. Disconnecting one does not sign you out of personal Ciao.")
    // This also shows while the first load is running, and after a failed first load.
    if (rows.value.isEmpty()) Text("No connected Manager installations.")
    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    rows.value.forEach { session ->
        OutlinedCard { Column(Modifier.fillMaxWidth().padding(14.dp)) {
            Text(session.optString("device_name"), style = MaterialTheme.typography.titleSmall)
            Text("Last active: ${session.optString("last_seen_at")}")
            // Tapping only stores the session to open the dialog. Nothing is sent yet.
            TextButton(onClick = { revoke.value = session }) { Text("Disconnect") }
        } }
    }
    // Confirming clears the pending session before launching, so the dialog closes at once. If the
    // DELETE fails, the reload is skipped and the error is shown.
    if (revoke.value != null) AlertDialog(
        onDismissRequest = { revoke.value = null },
        title = { Text("Disconnect Manager?") },
        text = { Text("Ciao Manager will need to sign in again.") },
        confirmButton = { TextButton(onClick = { val target = revoke.value ?: return@TextButton; revoke.value = null; scope.launch { try { model.api.call("manager-connections/${target.getString("id")}", method = "DELETE"); load() } catch (e: Exception) { error.value = e.userMessage() } } }) { Text("Disconnect") } },
        dismissButton = { TextButton(onClick = { revoke.value = null }) { Text("Cancel") } }
    )
}
