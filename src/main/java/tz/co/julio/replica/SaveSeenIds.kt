/*
 * Stores the seen ids under moment-seen for this account, as an ids array.
 */
package tz.co.julio.replica

import org.json.JSONArray

internal suspend fun saveSeenIds(model: InboxModel, ids: List<String>, account: Int) {
    model.app.history.save("moment-seen", json("ids" to JSONArray(ids)), account)
}
