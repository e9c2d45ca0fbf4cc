/*
 * Refreshes after a 100 ms pause and repeats while another refresh was requested and the session
 * has a token and isn't paused.
 */
package tz.co.julio.replica

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

suspend fun InboxModel.refreshSoonLoop() {
    do {
        // Cleared before the wait, so a request during the delay or refresh sets it again and
        // forces another pass.
        refreshPending = false
        delay(100)
        runCatching { refresh() }
            .onFailure { if (it is CancellationException) throw it; failure(it) }
    } while (
        refreshPending &&
        running &&
        app.session.token != null &&
        !app.session.connectionPaused
    )
}
