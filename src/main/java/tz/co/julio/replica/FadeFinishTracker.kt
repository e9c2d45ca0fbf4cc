/*
 * Detects a fading message finishing between two snapshots of rows. Each observe call stores the
 * latest rows by id, keeping only positive ids from the last 200 rows.
 */
package tz.co.julio.replica

class FadeFinishTracker {
    private var previous: Map<Int, FadePresence>? = null

    fun observe(rows: List<FadePresence>, now: Long, enabled: Boolean): Boolean {
        val next = rows
            .filter { it.id > 0 }
            .takeLast(200)
            .associateBy { it.id }
        val old = previous
        previous = next
        // The snapshot is stored even while disabled, so the first call, or the first after
        // re-enabling, compares against fresh rows.
        if (!enabled || old == null) return false
        return old.values.any { previousRow ->
            if (previousRow.expired) return@any false
            val current = next[previousRow.id]
            when {
                current != null -> current.expired
                else -> previousRow.deadline != null && previousRow.deadline <= now
            }
        }
    }
}
