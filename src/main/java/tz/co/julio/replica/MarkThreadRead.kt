package tz.co.julio.replica

import androidx.compose.runtime.State
import java.util.concurrent.CancellationException

// Marks the thread read up to the newest visible message.
internal fun markThreadRead(
    carrier: CarrierSms,
    owner: Int,
    number: String,
    visibleThrough: State<Long>,
) {
    try {
        // Reads the newest visible position at call time.
        carrier.markRead(owner, number, visibleThrough.value)
    } catch (cancelled: CancellationException) {
        // Cancellation still propagates even though every other failure is ignored.
        throw cancelled
    } catch (_: Exception) {
        // Marking read is best effort; failures are ignored.
    }
}
