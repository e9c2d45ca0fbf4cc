package tz.co.julio.replica

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/** Polls until [allowed] holds while [current] stays true; fails on timeout or when the call ends. */
suspend fun awaitMediaPermission(current: () -> Boolean, allowed: () -> Boolean, timeout: Long = 5_000) {
    val ready = withTimeoutOrNull(timeout) {
        while (current()) {
            if (allowed()) return@withTimeoutOrNull true
            delay(40)
        }
        // The call ended; this escapes withTimeoutOrNull, which turns only its own timeout into
        // null.
        throw CancellationException("Call ended")
    }
    // Null here means the timeout ran out.
    check(ready == true) { "Camera permission is still connecting. Try again." }
}
