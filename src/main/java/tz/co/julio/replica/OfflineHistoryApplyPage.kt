/*
 * Applies one fetched page of a thread's history for an owner. Message records and an encrypted
 * copy of the thread are prepared outside the transaction. Inside it, a stored thread with a newer
 * change version makes the page skip, reset can clear messages and ranges, coverage is recorded,
 * removed ids are tombstoned and deleted, rows are merged and the thread is stored under
 * "thread:<id>".
 */
package tz.co.julio.replica

import org.json.JSONObject

internal suspend fun OfflineHistory.applyPageBody(
    expectedOwner: Int,
    id: String,
    removed: List<Int>,
    messages: List<JSONObject>,
    thread: JSONObject,
    reset: Boolean,
    coverage: Pair<Long, Long>?
) {
    val owner = expectedOwner
    if (!readable(owner)) return
    // Rows for the removed ids are read before they are deleted, so their media can still be
    // purged after commit.
    val invalidated = dao.messageRows(owner, id, removed)
    val rows = records(owner, id, messages)
    val threadText = thread.toString()
    val payload = session.encrypt(threadText)
    var applied = false
    database.runInTransaction {
        // Checked again inside the transaction; a false result leaves applied false, so nothing is
        // written and no media is purged.
        if (!readable(owner)) return@runInTransaction
        val existing = dao.value(owner, "thread:$id")?.let { decode(it.payload).optJSONObject("thread") }
        // A stored thread with a newer change version wins over this page.
        if (existing != null && existing.optLong("_changes_version") > thread.optLong("_changes_version")) return@runInTransaction
        if (reset) {
            dao.clearMessages(owner, id)
            dao.clearRanges(owner, id)
        }
        coverage?.let { range(owner, id, it.first, it.second) }
        dao.tombstones(removed.map { MessageTombstone(owner, id, it) })
        dao.removeMessages(owner, id, removed)
        merge(owner, id, rows)
        dao.put(HistoryRecord(owner, "thread:$id", session.encrypt(json("thread" to JSONObject(session.decrypt(payload))).toString())))
        applied = true
    }
    // Media is purged only after the write has committed and only while the owner is still
    // current.
    if (applied && current(owner)) invalidated.forEach { purgeMedia(it, owner) }
}
