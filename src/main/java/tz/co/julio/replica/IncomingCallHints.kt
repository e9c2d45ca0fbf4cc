/*
 * Tracks ringing deadlines per owner and call id, plus a short-lived list of cancelled calls, in
 * seconds. Once a call is cancelled, a late hint for it is refused. Every method except clear is
 * synchronized and prunes expired entries before it reads. receive returns the effective deadline,
 * or 0 when it refuses the hint.
 */
package tz.co.julio.replica

class IncomingCallHints {
    private val deadlines = linkedMapOf<Pair<Int, String>, Long>()
    private val cancelled = linkedMapOf<Pair<Int, String>, Long>()

    @Synchronized
    fun receive(owner: Int, id: String, expires: Long, now: Long): Long {
        prune(now)
        if (
            owner <= 0 ||
            !NotificationPolicy.safeId(id) ||
            !NotificationPolicy.freshCall(expires, now) ||
            cancelled.containsKey(owner to id)
        ) return 0
        val requested = expires
        // A repeated hint can only shorten a deadline: with 100 stored and 160 requested, the
        // deadline stays 100.
        val deadline = minOf(deadlines[owner to id] ?: requested, requested)
        if (deadline <= now) return 0
        deadlines[owner to id] = deadline
        return deadline
    }

    @Synchronized
    fun permits(owner: Int, id: String, now: Long): Boolean {
        prune(now)
        return owner > 0 && !cancelled.containsKey(owner to id)
    }

    @Synchronized
    fun cancel(owner: Int, id: String, now: Long) {
        if (owner <= 0 || !NotificationPolicy.safeId(id)) return
        prune(now)
        deadlines.remove(owner to id)
        // The cancellation holds for 300 seconds, blocking receive and permits for that id.
        cancelled[owner to id] = now + 5 * 60
    }

    @Synchronized
    fun clear() {
        deadlines.clear()
        cancelled.clear()
    }

    @Synchronized
    fun ringing(owner: Int, now: Long): Boolean {
        prune(now)
        return owner > 0 && deadlines.any { (key, deadline) ->
            key.first == owner && deadline > now && !cancelled.containsKey(key)
        }
    }

    // Drops stale entries and keeps each map at no more than 64 entries, oldest first out.
    private fun prune(now: Long) {
        // Deadlines linger 300 seconds past expiry, while cancellations drop as soon as they
        // expire.
        deadlines.entries.removeAll { it.value < now - 5 * 60 }
        cancelled.entries.removeAll { it.value <= now }
        // Linked maps keep insertion order, so the earliest-inserted keys are evicted first.
        while (deadlines.size > 64) deadlines.remove(deadlines.keys.first())
        while (cancelled.size > 64) cancelled.remove(cancelled.keys.first())
    }
}
