/*
 * Lets the creator of a Together plan delete it on the server and then clear local copies, behind
 * a confirmation dialog. The dialog launches deleteTogether in a coroutine. That function checks
 * ownership and the session, then takes the shared outbox mutex. It refuses if a queued change
 * targets the plan, sends a revisioned DELETE, verifies the reply and rechecks the session. Only
 * then does it forget local placements and accept any returned message. Failures come back as
 * exceptions, which the dialog turns into inline error text.
 */
package tz.co.julio.replica

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import java.util.concurrent.CancellationException

/**
 * optInt yields 0 for absent fields, so both positivity checks matter. A plan with no created_by
 * gives 0, which never equals a positive owner.
 */
fun canDeleteTogether(plan: JSONObject, owner: Int): Boolean =
    owner > 0 && plan.optInt("id") > 0 && plan.optInt("created_by") == owner

suspend fun InboxModel.deleteTogether(conversation: String, plan: JSONObject) {
    val owner = app.session.userId
    val token = app.session.token
    // These checks run before taking the lock, so a non-creator or locked client fails without
    // waiting behind outbox work.
    if (token == null || !canDeleteTogether(plan, owner) || app.session.clientLocked) {
        throw IllegalStateException("Only the creator can delete Together.")
    }
    app.outboxMutex.withLock {
        // The session may have changed while waiting for the lock.
        check(app.session.userId == owner && app.session.token == token && !app.session.clientLocked)
        // A missing record or items array gives an empty list. Any queued item whose plan equals
        // this id blocks deletion until that change is synced or reviewed.
        val pending = app.history.read("together:pending", owner)
            ?.optJSONArray("items")?.objects() ?: emptyList()
        if (pending.any { it.optInt("plan") == plan.optInt("id") }) {
            throw IllegalStateException("Sync or review the pending change before deleting Together.")
        }
        // The plan's revision goes with the request; the dialog reports a 409 reply as the plan
        // having changed. A reply that is not an object fails the cast and surfaces through
        // userMessage.
        val result = api.call(
            "conversations/$conversation/plans/${plan.optInt("id")}", "DELETE",
            json("revision" to plan.optInt("revision")), token = token
        ) as JSONObject
        // Success needs both the deleted flag and plan_id echoing this plan's id.
        if (!result.optBoolean("deleted") || result.optInt("plan_id") != plan.optInt("id")) {
            throw IllegalStateException("Deletion was not confirmed. Refresh Together.")
        }
        // Rechecked after the network call. Throwing CancellationException leaves local history
        // untouched, and the dialog rethrows rather than displaying it.
        if (app.session.userId != owner || app.session.token != token || app.session.clientLocked) {
            throw CancellationException("Account changed")
        }
        // A missing placements array becomes an empty list before being passed on.
        val placements = result.optJSONArray("placements")?.objects() ?: emptyList()
        app.history.forgetTogether(plan.optInt("id"), placements, owner)
        result.optJSONObject("message")?.let { acceptPlanMessage(conversation, it, owner) }
    }
}

/**
 * busy blocks outside dismissal and disables both buttons while a request runs; error holds the
 * last failure text shown above the progress bar.
 */
@Composable
fun TogetherDeleteDialog(
    model: InboxModel,
    conversation: String,
    plan: JSONObject,
    dismiss: () -> Unit,
    deleted: () -> Unit
) {
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = { if (!busy) dismiss() },
        icon = { Icon(Icons.Default.Delete, null, tint = MaterialTheme.colorScheme.error) },
        title = { Text("Delete Together") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(plan.optString("title"), style = MaterialTheme.typography.titleMedium)
                Text("This permanently removes the plan, steps, comments and votes from every linked chat. A ‘Together deleted’ marker stays in those chats. Original uploaded files and other plans stay.")
                Text("This cannot be undone. Other devices update when they reconnect; previously downloaded copies cannot be recalled.", style = MaterialTheme.typography.bodySmall)
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    busy = true
                    error = null
                    scope.launch {
                        // deleted() runs only when deleteTogether returns normally. The finally
                        // block clears busy after success, failure or cancellation alike.
                        try { model.deleteTogether(conversation, plan); deleted() }
                        catch (e: CancellationException) { throw e }
                        catch (e: ApiFailure) { error = when (e.status) {
                            404 -> "This Together is no longer available. Close this dialog and refresh the chat."
                            409 -> "Together changed. Close this dialog, refresh and review it before deleting."
                            else -> userMessage(e)
                        } }
                        catch (e: Exception) { error = userMessage(e) }
                        finally { busy = false }
                    }
                },
                enabled = !busy,
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error, contentColor = MaterialTheme.colorScheme.onError)
            ) { Text(if (busy) "Deleting…" else "Delete for everyone") }
        },
        dismissButton = { TextButton(onClick = dismiss, enabled = !busy) { Text("Cancel") } }
    )
}
