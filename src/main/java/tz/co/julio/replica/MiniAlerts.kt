/*
 * Keeps at most one visible alert in a StateFlow, with up to four more waiting in a queue. show
 * drops blank or duplicate text and lets an error displace a non-error alert. dismiss clears the
 * visible alert and promotes the next queued alert that has not expired. network turns
 * connectivity changes into connection alerts that replace earlier ones. Every public method is
 * synchronized on the instance, so queue and state change together.
 */
package tz.co.julio.replica

import android.os.SystemClock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.collections.ArrayDeque

class MiniAlerts(private val now: () -> Long = { SystemClock.elapsedRealtime() }) {
    // Incremented before use, so ids start at 1 for each instance.
    private var serial = 0L
    private val mutable = MutableStateFlow<MiniAlert?>(null)
    val state: StateFlow<MiniAlert?> = mutable.asStateFlow()
    private val queue = ArrayDeque<MiniAlert>()
    private var connection = BackendConnection.UNKNOWN

    @Synchronized
    fun show(text: String, error: Boolean = false, persistent: Boolean = error, connectivity: Boolean = false) {
        // Text already visible or queued is ignored, so repeated calls never stack.
        if (text.isBlank() || mutable.value?.text == text || queue.any { it.text == text }) return
        serial += 1
        // Non-persistent alerts get a deadline 3000 ms ahead, e.g. now 10000 gives expires 13000.
        val item = MiniAlert(serial, text, error, persistent, connectivity, if (persistent) 0 else now() + 3000L)
        if (mutable.value == null) {
            mutable.value = item
        } else if (error && !mutable.value!!.error) {
            // An error pre-empts a non-error alert; a connection alert is dropped instead of requeued.
            if (!mutable.value!!.connection) queue.addFirst(mutable.value!!)
            mutable.value = item
        } else {
            // When full, the front entry is dropped, which may be a pre-empted alert.
            if (queue.size >= 4) queue.removeFirst()
            queue.addLast(item)
        }
    }

    @Synchronized
    fun dismiss(id: Long) {
        // A stale id from an already replaced alert changes nothing.
        if (mutable.value?.id != id) return
        mutable.value = null
        while (queue.isNotEmpty() && mutable.value == null) {
            val next = queue.removeFirst()
            // Expired non-persistent entries are discarded, and the loop continues.
            if (next.persistent || next.expires > now()) mutable.value = next
        }
    }

    @Synchronized
    fun network(next: BackendConnection) {
        // Transitional states and repeats of the current state produce no alert.
        if (next == BackendConnection.UNKNOWN || next == BackendConnection.CHECKING || next == connection) return
        val previous = connection
        connection = next
        queue.removeAll { it.connection }
        // Old connection alerts are removed so only the newest connectivity message remains.
        mutable.value?.takeIf { it.connection }?.let { dismiss(it.id) }
        when (next) {
            BackendConnection.OFFLINE -> show("You're offline", persistent = true, connectivity = true)
            BackendConnection.UNAVAILABLE -> show("Can't connect", error = true, persistent = true, connectivity = true)
            // Recovery is announced only after a failure state, and it expires like a normal
            // alert.
            BackendConnection.READY -> if (previous in listOf(BackendConnection.OFFLINE, BackendConnection.UNAVAILABLE)) show("Back online", connectivity = true)
            else -> {}
        }
    }

    @Synchronized
    fun clear() {
        queue.clear()
        mutable.value = null
        // Resetting to UNKNOWN makes the next reported state count as a change.
        connection = BackendConnection.UNKNOWN
    }
}
