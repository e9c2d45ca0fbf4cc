/*
 * Reads and decodes one stored value for an owner and returns null whenever the owner is no longer
 * current. For "thread:" keys, an embedded messages array is first passed to save and removed. The
 * messages are then rebuilt from at most 50 retained message rows, with a flag for older ones.
 */
package tz.co.julio.replica

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun OfflineHistory.readBody(expectedOwner: Int, key: String): JSONObject? {
    val owner = expectedOwner
    // The "identity" key skips the readable check but still needs a current owner.
    if (!current(owner) || (key != "identity" && !readable(owner))) return null
    val stored = dao.value(owner, key) ?: return null
    val result = runCatching { decode(stored.payload) }.getOrNull() ?: return null
    if (!key.startsWith("thread:")) return if (current(owner)) result else null
    val id = key.removePrefix("thread:")
    if (result.has("messages")) {
        save(key, result, owner)
        result.remove("messages")
    }
    // One extra row tells whether older local messages exist.
    val rows = dao.retainedPage(owner, id, Long.MAX_VALUE, 51)
    result.put("messages", JSONArray(rows.take(50).reversed().mapNotNull { row ->
        runCatching { decode(row.payload) }.getOrNull()
    }))
    result.put("has_local_older", rows.size > 50)
    return if (current(owner)) result else null
}
