/*
 * Reports ids of forwarded rows whose sequence is above the highest seen before. Rows count only
 * with a positive id and a sequence below Int.MAX_VALUE.
 */
package tz.co.julio.replica

class ForwardArrivalTracker {
    private var sequence: Int? = null

    fun observe(rows: List<ForwardArrival>, ready: Boolean): Set<Int> {
        if (!ready) return emptySet()
        val confirmed = rows.filter { it.id > 0 && it.sequence in 1..< Int.MAX_VALUE }
        val before = sequence
        sequence = maxOf(sequence ?: 0, confirmed.maxOfOrNull { it.sequence } ?: 0)
        // The first ready call only records the maximum, so rows already present are never
        // reported.
        if (before == null) return emptySet()
        return confirmed
            .filter { it.sequence > before && it.forwarded }
            .takeLast(8)
            .mapTo(mutableSetOf()) { it.id }
    }
}
