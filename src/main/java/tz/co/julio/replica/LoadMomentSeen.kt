/*
 * Reads this account's stored moment-seen record, or returns an empty object if there is none.
 */
package tz.co.julio.replica

import org.json.JSONObject

internal suspend fun loadMomentSeen(model: InboxModel, account: Int): JSONObject =
    model.app.history.read("moment-seen", account) ?: JSONObject()
