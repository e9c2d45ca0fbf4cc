/*
 * Shows up to two buttons, chosen by the draft-sync and scheduled-messages entries in extras, and
 * keeps the open dialog in a mode state. A button only sets mode; the matching dialog then runs
 * with the model, conversation and body, and both its success and dismiss callbacks reset mode to
 * null.
 */
package tz.co.julio.replica

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Draws the extra action buttons for a conversation and opens the schedule or cloud draft
// dialog that the chosen button asks for.
@Composable
fun MessageExtras(model: InboxModel, conversation: String, body: String, extras: List<String>, enabled: Boolean, restore: (String) -> Unit, scheduled: () -> Unit) {
    // Keyed on conversation, so switching conversations resets mode and closes any open dialog.
    var mode by remember(conversation) { mutableStateOf<String?>(null) }
    // Other strings in extras are ignored; with neither known entry no Row is drawn.
    if (extras.any { it == "scheduled-messages" || it == "draft-sync" }) Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp), horizontalArrangement = Arrangement.End) {
        if (extras.contains("draft-sync")) TextButton(
            onClick = { mode = "draft" },
            enabled = enabled
        ) { Text("Cloud draft") }
        // A blank body such as "  " disables Send later.
        if (extras.contains("scheduled-messages")) TextButton(
            onClick = { mode = "schedule" },
            enabled = enabled && body.isNotBlank()
        ) { Text("Send later") }
    }
    // On success, scheduled() runs before mode is cleared.
    if (mode == "schedule") ScheduleMessageDialog(model, conversation, body, { scheduled(); mode = null }) { mode = null }
    // The string from the dialog goes to restore before the dialog closes.
    if (mode == "draft") CloudDraftDialog(model, conversation, body, { restore(it); mode = null }) { mode = null }
}
