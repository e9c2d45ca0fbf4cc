/*
 * Reference-counts files created on demand per key, reusing a live copy until its deadline passes
 * and deleting each file as its entry leaves the map. acquire either reuses or creates a copy, and
 * release only lowers the count so that pruning can remove the copy later. invalidate and clear
 * delete right away. Every public method is synchronized on the instance.
 */
package tz.co.julio.replica

import java.io.File

class PlaybackCopies(private val clock: () -> Long = { System.currentTimeMillis() }) {
    private data class Entry(
        val resource: String,
        val file: File,
        var until: Long,
        var references: Int,
        var touched: Long,
    )

    private val entries = linkedMapOf<String, Entry>()

    @Synchronized
    fun acquire(
        key: String,
        resource: String,
        validUntil: Long = Long.MAX_VALUE,
        create: () -> File,
    ): File {
        val now = clock()
        /**
         * Pruning first means a vanished or expired entry is never handed out again.
         */
        prune(now)
        check(validUntil > now) { "This media has expired." }
        entries[key]?.let { entry ->
            if (entry.file.isFile && entry.until > now) {
                entry.references += 1
                entry.touched = now
                // The deadline only ever shrinks, so a caller with an earlier deadline shortens
                // the life of the shared copy.
                entry.until = minOf(entry.until, validUntil)
                return entry.file
            }
        }
        entries.remove(key)?.file?.delete()
        val copy = create()
        /**
         * The clock is read again because create may take time, and a copy that expired meanwhile
         * is deleted rather than returned.
         */
        check(validUntil > clock()) {
            copy.delete()
            "This media has expired."
        }
        entries[key] = Entry(resource, copy, validUntil, 1, now)
        prune(clock())
        return copy
    }

    @Synchronized
    fun release(file: File): Boolean {
        // Matching is by file equality, so untracked files return false. The count stops at zero.
        val entry = entries.values.firstOrNull { it.file == file } ?: return false
        entry.references = (entry.references - 1).coerceAtLeast(0)
        entry.touched = clock()
        prune(clock())
        return true
    }

    @Synchronized
    fun invalidate(resource: String) {
        entries.filterValues { it.resource == resource }.keys.toList().forEach { key ->
            entries.remove(key)?.file?.delete()
        }
    }

    @Synchronized
    fun clear(idleOnly: Boolean = false) {
        entries.filterValues { !idleOnly || it.references == 0 }.keys.toList().forEach { key ->
            entries.remove(key)?.file?.delete()
        }
    }

    @Synchronized
    internal fun count(): Int = entries.size

    // Drops missing, expired and long-idle copies (idle for 5 minutes), then keeps at most
    // 4 idle copies totalling at most 60 MiB, evicting the least recently touched first.
    private fun prune(now: Long) {
        entries.filterValues { !it.file.isFile || it.until <= now || it.references == 0 && it.touched + 300000 <= now }
            .keys
            .toList()
            .forEach { key -> entries.remove(key)?.file?.delete() }
        val idle = entries.entries.filter { it.value.references == 0 }.sortedBy { it.value.touched }
        var bytes = idle.sumOf { it.value.file.length() }
        val stale = idle.toMutableList()
        // With six idle 10 MiB copies, the two least recently touched are removed, which leaves
        // four copies totalling 40 MiB.
        while (stale.size > 4 || bytes > 62914560L) {
            val entry = stale.removeAt(0)
            bytes -= entry.value.file.length()
            entries.remove(entry.key)?.file?.delete()
        }
    }
}
