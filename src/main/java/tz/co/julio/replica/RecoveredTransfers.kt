/*
 * Shows the signed-in user's retained uploads for a composer target as transfer cards, where each
 * card can be retried, cancelled or, once complete, used in the composer. Rows from the transfer
 * store are matched on target and owner, and compared against the inbox state so that uploads
 * whose resource is already in the album or attachment are hidden. When several rows match, only
 * one card shows until a count button expands the list.
 */
package tz.co.julio.replica

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch

@Composable
internal fun RecoveredTransfers(model: InboxModel, target: String?, activeUpload: Boolean) {
    val store = model.app.transfers
    val rows by store.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val inbox by model.state.collectAsStateWithLifecycle()
    // Ids of resources already picked in the composer; any row whose result resource id appears
    // here is left out.
    val selected = (inbox.album + listOfNotNull(inbox.attachment))
        .map { it.optString("id") }
    // This user's uploads for the target whose resource isn't already attached
    val matching = rows.filter { row ->
        target != null &&
            row.optString("target") == target &&
            row.optInt("owner") == model.app.session.userId &&
            row.optJSONObject("result")?.optJSONObject("resource")?.optString("id") !in selected
    }
    // Keyed on target, so switching to another target collapses the list again.
    var expanded by remember(target) { mutableStateOf(false) }
    // Nothing is drawn while an upload is active or when no row matches; the remember call above
    // still runs either way.
    if (matching.isEmpty() || activeUpload) return
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // For example, three matches show one card and a "3 retained uploads" toggle that reveals
        // all three.
        if (matching.size > 1) {
            TextButton(onClick = { expanded = !expanded }) {
                Text(formatCopy("{count} retained uploads", "count" to matching.size))
            }
        }
        (if (expanded) matching else matching.take(1)).forEach { row ->
            val id = row.getString("id")
            val state = row.optString("state")
            // Every state other than the three listed, "failed" included, reads as a failure.
            val stage = when (state) {
                "complete" -> "Upload complete"
                "waiting" -> "Waiting for connection"
                "running" -> row.optString("stage", "Preparing media…")
                else -> "Upload failed"
            }
            val progress = UploadProgress(stage, row.optLong("sent"), row.optLong("total"))
            // Retry is offered only for failed or waiting rows; cancel runs remove in this
            // composable's coroutine scope.
            TransferCard(
                progress,
                retry = if (state == "failed" || state == "waiting") {
                    { model.app.transfers.schedule(id) }
                } else null,
                cancel = { scope.launch { model.app.transfers.remove(id) } },
            )
            // Only completed uploads get the button that hands them to the composer.
            if (state == "complete") {
                TextButton(onClick = { model.useRecoveredTransfer(id) }) {
                    Text("Use in composer")
                }
            }
        }
    }
}
