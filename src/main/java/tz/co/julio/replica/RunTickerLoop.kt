package tz.co.julio.replica

import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.delay

/**
 * Drives the tick state once per second with the current epoch second.
 * Waits first, then keeps updating until the coroutine is cancelled.
 */
internal suspend fun runTickerLoop(tick: MutableLongState) {
    while (true) {
        // The first value arrives only after one second; cancellation ends the loop at delay.
        delay(1000)
        tick.longValue = System.currentTimeMillis() / 1000
    }
}
