/*
 * Shows the session user's transfer rows as cards, with only the first two shown until the toggle
 * is used. Rows come from the transfers state flow and are kept when their numeric owner field
 * equals the session userId. Each card's retry reschedules that row by id, and its cancel removes
 * the row in a coroutine scoped to this composition.
 */
package tz.co.julio.replica

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch

/**
 * Transfer list limited to the rows owned by the current session's user.
 * Retry schedules the owned upload again; remove drops it from the transfers.
 */
@Composable
fun RetainedUploads(model: InboxModel) {
    val rows by model.app.transfers.state.collectAsStateWithLifecycle()
    val owner = model.app.session.userId
    // optInt gives 0 for a missing or non-numeric owner, so such rows match only a userId of 0.
    val owned = rows.filter { json -> json.optInt("owner") == owner }
    // Keyed on owner, so a change of user resets the list to collapsed.
    var expanded by remember(owner) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // With no owned rows nothing is drawn, not even the heading.
    if (owned.isNotEmpty()) {
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(copyText("Retained uploads"), style = MaterialTheme.typography.titleSmall)
            Text(
                copyText("Retry finishes an upload only. It never sends a message or publishes a Moment."),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            // Collapsed shows the first two rows; five owned rows show two cards plus Show all.
            val visible = if (expanded) owned else owned.take(2)
            visible.forEach { json ->
                key(json.optString("id")) {
                    // The key above reads the same field, so each card keeps its identity when
                    // rows reorder or drop out.
                    val id = json.getString("id")
                    val state = json.optString("state")
                    // Any state not listed, including failed or a missing state, reads as Upload
                    // failed; running falls back to a fixed text when stage is absent.
                    val label = when (state) {
                        "complete" -> "Upload complete"
                        "waiting" -> "Waiting for connection"
                        "running" -> json.optString("stage", "Preparing media…")
                        else -> "Upload failed"
                    }
                    // sent and total read as 0 when absent.
                    TransferCard(
                        UploadProgress(label, json.optLong("sent"), json.optLong("total")),
                        retry = if (state == "waiting" || state == "failed") {
                            // Only waiting or failed rows get retry; remembering per model and id
                            // keeps the same lambda across recompositions.
                            remember(model, id) { { model.app.transfers.schedule(id) } }
                        } else null,
                        cancel = remember(scope, model, id) { { scope.launch { model.app.transfers.remove(id) } } }
                    )
                }
            }
            // Two or fewer rows are already shown in full, so the toggle is needed only above two.
            if (owned.size > 2) TextButton(onClick = { expanded = !expanded }) {
                Text(copyText(if (expanded) "Show less" else "Show all"))
            }
        }
    }
}
