/*
 * Lets the user pause and resume this app's connection on the phone, through a bottom sheet toggle
 * and a banner that appears while paused. pauseConnection changes the session flags at once and
 * stops the realtime channel when pausing. It then sets loading while it sends the new state to
 * the server. If the send fails, ConnectionPauseWork is scheduled to deliver it later. Both
 * composables read the session's connectionPaused flag and call pauseConnection, and the sheet
 * disables its button while loading is true.
 */
package tz.co.julio.replica

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * Pauses or resumes this phone's connection. It holds here at once, so only the exempt paths go out
 * while paused; the server is then told, which stays pending until it answers.
 */
fun InboxModel.pauseConnection(paused: Boolean) {
    // The local flag changes before any network call, so the pause takes effect on this phone even
    // if the server is never reached.
    app.session.connectionPaused = paused
    // Pending is set for both directions and is cleared only after the server call succeeds; on
    // failure it stays true for the scheduled work.
    app.session.connectionPausePending = true
    // Only pausing stops realtime here; resuming restarts it after the server call, further down.
    if (paused) realtime.stop()
    mutable.update { it.copy(loading = true) }
    viewModelScope.launch {
        try {
            api.call("push/devices/current/connection-pause", "PUT", json("paused" to paused))
            app.session.connectionPausePending = false
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // The pause holds on this phone anyway; the server hears of it later, once there is a network.
            ConnectionPauseWork.schedule(app)
        }
        // Loading is cleared after success or a handled failure, but not when the coroutine is
        // cancelled.
        mutable.update { it.copy(loading = false) }
        // Resumed: the live channel and the chat list come back.
        if (!paused && running) {
            // Realtime restarts only while the app is in the foreground, but refreshSoon runs
            // either way once resumed and running.
            if (app.foreground) realtime.start()
            refreshSoon()
        }
    }
}

@Composable
fun ConnectionPauseSheet(model: InboxModel, dismiss: () -> Unit) {
    val state by model.state.collectAsStateWithLifecycle()
    // The button's click uses this value, so it always asks for the opposite of the state the
    // sheet shows, e.g. shown paused means pauseConnection(false).
    val paused = model.app.session.connectionPaused
    StableBottomSheet(dismiss) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Icon(PhIcons.Regular.Flight, null, Modifier.size(44.dp), MaterialTheme.colorScheme.primary)
            Text(if (paused) "Your Ciao is paused" else "A little breathing room", style = MaterialTheme.typography.headlineSmall)
            Text("Pause Ciao's connection on this phone. Saved chats stay readable; new messages wait on the server. Sync, online receipts and Ciao alerts resume when you turn it off.")
            Text(
                "This is not the phone's airplane mode. Carrier SMS, other apps and your other Ciao devices are not paused. Existing read receipts cannot be undone.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // The sheet closes right after the click, without waiting for the server; the button
            // is disabled while an earlier request keeps loading true.
            Button(
                onClick = {
                    model.pauseConnection(!paused)
                    dismiss()
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.loading,
            ) { Text(if (paused) "Resume Ciao" else "Pause connection") }
        }
    }
}

@Composable
fun ConnectionPauseBanner(model: InboxModel) {
    // The banner is only shown while the connection is paused
    if (!model.app.session.connectionPaused) return
    Surface(color = MaterialTheme.colorScheme.secondaryContainer) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(PhIcons.Regular.Flight, null, Modifier.size(20.dp))
            Text(
                "Ciao paused · saved chats",
                Modifier.weight(1f).padding(horizontal = 10.dp),
                style = MaterialTheme.typography.labelMedium,
            )
            // Resume always passes false, so it never pauses.
            TextButton(onClick = { model.pauseConnection(false) }) { Text("Resume") }
        }
    }
}
