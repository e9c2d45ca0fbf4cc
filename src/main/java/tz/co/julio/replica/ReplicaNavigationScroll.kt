/*
 * Decides whether navigation shows from scroll deltas, keeping visibility in Compose state so
 * readers recompose when it flips.
 */
package tz.co.julio.replica

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class ReplicaNavigationScroll(private val threshold: Float) {
    private var visibleState by mutableStateOf(true)
    val visible get() = visibleState
    var holdOpen = false
    private var direction = 0
    private var distance = 0f

    private fun setVisible(value: Boolean) {
        visibleState = value
    }

    fun reveal() {
        setVisible(true)
        distance = 0f
        direction = 0
    }

    // Accumulates movement in one direction until it passes the threshold, then toggles visibility.
    fun scroll(y: Float, atTop: Boolean, canScroll: Boolean) {
        if (holdOpen || atTop || !canScroll) {
            reveal()
            return
        }
        // Non-finite or zero deltas change nothing.
        if (!y.isFinite() || y == 0f) return
        val next = if (y < 0f) -1 else 1
        // Reversing direction discards the distance built up the other way.
        if (next != direction) {
            distance = 0f
            direction = next
        }
        distance += kotlin.math.abs(y)
        // With threshold 50, deltas of 20, 20 and 20 pass it at 60, setting visible for positive y
        // and hidden for negative; distance then restarts.
        if (distance >= threshold) {
            setVisible(next > 0)
            distance = 0f
        }
    }
}
