/*
 * Holds moment and feed counts; total sums them, capped at Int.MAX_VALUE.
 */
package tz.co.julio.replica

data class UpdateCountsState(val moments: Int = 0, val feed: Int = 0) {
    val total: Int get() = (moments.toLong() + feed).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
}
