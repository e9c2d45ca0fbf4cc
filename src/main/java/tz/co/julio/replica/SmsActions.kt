/*
 * Pure helpers for SMS lists: unread badges and merging, bounded selection toggling, access
 * checks, provider id queries, forward text and time labels.
 */
package tz.co.julio.replica

import java.time.Instant
import java.time.ZoneId

object SmsActions {
    const val SELECTION_LIMIT = 100
    /**
     * A count of 150 gives "99+", and a count of -3 gives "0".
     */
    fun unreadLabel(count: Int) = if (count > 99) "99+" else count.coerceAtLeast(0).toString()
    fun mergeUnread(device: Map<String, Int>, local: Map<String, Int>) =
        (device.keys + local.keys).associateWith { (device[it] ?: 0) + (local[it] ?: 0) }.filterValues { it > 0 }
    fun selected(previous: Set<String>, id: String) = when {
        id.isBlank() -> previous
        id in previous -> previous - id
        // When the selection already holds 100 ids, a new id is silently ignored.
        previous.size < SELECTION_LIMIT -> previous + id
        else -> previous
    }
    fun unread(incoming: Boolean, known: Boolean, read: Boolean) = incoming && known && !read
    /**
     * A provider message also needs the app to be the default SMS app.
     */
    fun authorized(owner: Int, current: Int, token: Boolean, appLocked: Boolean, chatLocked: Boolean, provider: Boolean, defaultApp: Boolean) = owner > 0 && owner == current && token && !appLocked && !chatLocked && (!provider || defaultApp)
    fun providerIds(ids: List<Long>): DeviceSmsQuery {
        require(ids.isNotEmpty() && ids.size <= SELECTION_LIMIT && ids.all { it > 0 })
        // Deduplication keeps the placeholders and arguments equal in number: ids [5,7,5] give
        // "_id IN (?,?)" with ["5","7"].
        val distinct = ids.distinct()
        return DeviceSmsQuery("_id IN (${distinct.joinToString(",") { "?" }})", distinct.map(Long::toString))
    }
    fun forwarded(messages: List<Pair<Long, String>>): String {
        require(messages.isNotEmpty() && messages.size <= SELECTION_LIMIT) { "Choose 1–100 SMS messages." }
        // Sorts by the first value, drops blank bodies and separates the remaining ones with a
        // blank line.
        val text = messages.sortedBy { it.first }.map { it.second }.filter(String::isNotBlank).joinToString("\n\n")
        require(text.isNotBlank() && text.length <= 1_600) { "Choose fewer messages: forwarded SMS text must fit within 1,600 characters." }
        return text
    }
    /**
     * created is in epoch milliseconds, and zero or negative gives an empty label.
     */
    fun timestamp(created: Long, now: Instant = Instant.now(), zone: ZoneId = ZoneId.systemDefault()) = if (created <= 0) "" else MessageTime.label(Instant.ofEpochMilli(created).toString(), now, zone)
}
