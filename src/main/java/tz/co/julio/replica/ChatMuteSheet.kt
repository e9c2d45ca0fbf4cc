/*
 * Shows a bottom sheet of mute choices for the chat given by id. It watches the inbox model's
 * state and disables every option while that state is loading or offline. A tap passes the
 * option's duration to muteChat and then closes the sheet through dismiss.
 */
package tz.co.julio.replica

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@Composable
fun ChatMuteSheet(id: String, model: InboxModel, dismiss: () -> Unit) {
    // The sheet recomposes on each new state, so the options turn on or off as loading or offline
    // changes while it is open.
    val state by model.state.collectAsStateWithLifecycle()
    StableBottomSheet(dismiss) {
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).navigationBarsPadding().padding(bottom = 20.dp)) {
            Text("Chat notifications", Modifier.padding(horizontal = 24.dp, vertical = 12.dp), style = MaterialTheme.typography.titleLarge)
            Text("Messages still arrive. Mute message alerts without blocking this person or their calls.", Modifier.padding(horizontal = 24.dp, vertical = 8.dp), style = MaterialTheme.typography.bodyMedium)
            // Durations in seconds; -1 mutes until turned back on, 0 unmutes.
            listOf("Mute for 8 hours" to 28_800, "Mute for 1 week" to 604_800, "Mute until I turn it on" to -1, "Unmute" to 0).forEach { (label, due) ->
                val disabled = state.loading || state.offline
                // 8 hours is 8 × 3,600 = 28,800 seconds and one week is 7 × 86,400 = 604,800; only
                // unmute gets the active-notifications icon.
                ListItem(
                    headlineContent = { Text(label) },
                    leadingContent = { Icon(if (due == 0) PhIcons.regular.notificationsActive else PhIcons.regular.notificationsOff, null) },
                    modifier = Modifier.clickable(enabled = !disabled) {
                        // dismiss runs as soon as muteChat returns, so the sheet closes whatever
                        // that call did.
                        model.muteChat(id, due)
                        dismiss()
                    }
                )
            }
        }
    }
}
