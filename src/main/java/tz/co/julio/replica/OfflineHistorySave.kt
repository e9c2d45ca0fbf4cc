/*
 * Stores one history value for an owner inside a database transaction, skipping it when
 * current(owner) is false, checked both before and inside the transaction. For a key such as
 * "thread:abc", the messages array becomes rows merged under "abc", and only the remaining
 * metadata is encrypted into the HistoryRecord.
 */
package tz.co.julio.replica

import org.json.JSONObject

internal fun OfflineHistory.saveRecord(owner: Int, value: JSONObject, key: String) {
    if (!current(owner)) return
    val safe = fadeCacheSafe(value)
    val metadata = JSONObject(safe.toString())
    val conversation = key.removePrefix("thread:").takeIf { key.startsWith("thread:") }
    val rows = conversation?.let { name ->
        records(owner, name, safe.optJSONArray("messages")?.objects().orEmpty())
    }.orEmpty()
    if (conversation != null) metadata.remove("messages")
    database.runInTransaction {
        if (!current(owner)) return@runInTransaction
        if (conversation != null) {
            // Keep the stored change cursor when it is newer than the incoming one
            val previous = dao.value(owner, key)?.payload?.let(::decode)?.optJSONObject("thread")
            val next = metadata.optJSONObject("thread")
            // A stored _changes_version of 7 against an incoming 5 keeps the stored cursor and
            // version 7; equal or older stored versions leave the incoming values.
            if (previous != null && next != null && previous.optLong("_changes_version") > next.optLong("_changes_version")) {
                next.put("_changes_cursor", previous.optString("_changes_cursor"))
                next.put("_changes_version", previous.optLong("_changes_version"))
            }
        }
        dao.put(HistoryRecord(owner, key, session.encrypt(metadata.toString())))
        if (rows.isNotEmpty()) merge(owner, conversation!!, rows)
    }
}
