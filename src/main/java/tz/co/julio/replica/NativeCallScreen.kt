/*
 * Shows a call timer that refreshes each second from the monotonic clock, or a status line until a
 * start time is set.
 */
package tz.co.julio.replica

import android.os.SystemClock
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Elapsed time since start, or zero while the call has not started yet.
fun callElapsed(start: Long, now: Long): Long =
    if (start > 0) (now - start).coerceAtLeast(0) else 0

@Composable
fun CallClock(call: CallState) {
    // Keyed by roomId, so switching rooms resets the counter to zero.
    val elapsed = remember(call.roomId) { mutableLongStateOf(0L) }
    LaunchedEffect(call.roomId, call.startedElapsed) {
        while (isActive) {
            // Relaunched whenever startedElapsed changes: a start of 5000 and a now of 8000 gives
            // 3000, and a now before the start clamps to 0.
            elapsed.longValue = callElapsed(call.startedElapsed, SystemClock.elapsedRealtime())
            delay(1000)
        }
    }
    Text(
        if (call.startedElapsed > 0) audioTime(elapsed.longValue)
        else copyText(if (call.connected) "Waiting for an answer" else "Connecting…"),
        style = MaterialTheme.typography.labelLarge,
    )
}
