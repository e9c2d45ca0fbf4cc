/*
 * Shows a centered one-row notice in group threads that lists members whose recent join has not
 * yet expired. It estimates the server's current time from the roster's server timestamp plus the
 * local time elapsed since the roster arrived. A coroutine ticks a local clock every 15 seconds,
 * so the list is filtered again and expired names drop out. Nothing is drawn when there is no
 * thread, the thread is not a group, or no names remain.
 */
package tz.co.julio.replica

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import java.time.Instant

import kotlinx.coroutines.delay

@Composable
fun GroupJoinNotice(state: InboxState) {
    val thread = state.thread ?: return
    if (thread.optString("type") != "group") return
    // Kept across recompositions, and each write to it recomposes this notice.
    val nowState = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Refresh the local clock periodically so expired joins drop out of the notice
    LaunchedEffect(thread.optString("recent_joins")) {
        // The loop stops only when the effect is cancelled, either on leaving composition or when
        // the recent_joins text changes and the effect restarts.
        while (true) { nowState.longValue = System.currentTimeMillis(); delay(15000) }
    }
    // If the server time is missing or unparsable, the local clock is used instead; for example, a
    // server time of 10:00:00 received 30 s ago locally gives 10:00:30, and coerceAtLeast(0) keeps
    // a local clock that moved backwards from pulling the estimate earlier.
    val serverNow = runCatching {
        Instant.parse(thread.optString("_roster_server_time")).toEpochMilli()
    }.getOrNull() ?: nowState.longValue
    // Advance the roster's server time by the local time elapsed since it was received
    val estimatedServerNow = serverNow + (nowState.longValue -
        thread.optLong("_roster_received_at", nowState.longValue)).coerceAtLeast(0)
    val names = thread.optJSONArray("recent_joins")?.objects().orEmpty()
        .filter {
            // Entries with a missing or unparsable expires_at are dropped, as are those expiring
            // exactly at the estimate.
            runCatching { Instant.parse(it.optString("expires_at")).toEpochMilli() > estimatedServerNow }
                .getOrDefault(false)
        }
        .map { it.optString("name") }
        .filter { it.isNotBlank() }
    if (names.isEmpty()) return
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 5.dp),
        Arrangement.Center, verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(PhIcons.Default.GroupAdd, null, Modifier.size(14.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.width(6.dp))
        // Two names give "X, Y · " followed by the result of copyText.
        Text(
            names.joinToString(", ") + " · " + copyText("Joined the group"),
            color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center,
            maxLines = 2,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
