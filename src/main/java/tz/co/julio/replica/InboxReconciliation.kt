/*
 * Pages through inbox responses by following each page's cursor and returns a copy of the first
 * page that holds every merged conversation and a null cursor. Rows from later pages replace
 * earlier rows with the same id but keep their first position in the map. load fetches the
 * bootstrap page, then fetches older pages with the encoded cursor.
 */
package tz.co.julio.replica

import android.net.Uri
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

object InboxReconciliation {
    // Follows cursors from the first page, merging conversations by id, for at most 250 pages.
    suspend fun complete(
        first: JSONObject,
        next: suspend (String) -> JSONObject
    ): JSONObject {
        val rows = linkedMapOf<String, JSONObject>()
        val seen = linkedSetOf<String>()
        var page = first
        repeat(250) {
            // A missing or null conversations array fails the whole catch-up instead of counting
            // as an empty page.
            require(page.has("conversations") && !page.isNull("conversations")) { "Inbox response is incomplete." }
            page.getJSONArray("conversations").objects().forEach { row ->
                rows[row.getString("id")] = row
            }
            // A missing, blank or literal "null" cursor ends paging, and the copy made through
            // toString keeps the first page's other fields.
            val cursor = page.optString("cursor").takeIf { it.isNotBlank() && it != "null" }
                ?: return JSONObject(first.toString()).put("conversations", JSONArray(rows.values.toList())).put("cursor", JSONObject.NULL)
            // A cursor that comes back again would loop forever, so it aborts.
            if (!seen.add(cursor)) throw IOException("Inbox pagination did not advance. Retry when connected.")
            page = next(cursor)
        }
        throw IOException("Inbox catch-up is incomplete. Your saved conversations are retained.")
    }
    suspend fun load(api: ReplicaApi, credential: String?): JSONObject {
        val first = api.call("inbox/bootstrap?reconcile=1", credential = credential)
        return complete(first) { cursor ->
            api.call("conversations?reconcile=1&before=${Uri.encode(cursor)}", credential = credential)
        }
    }
}
