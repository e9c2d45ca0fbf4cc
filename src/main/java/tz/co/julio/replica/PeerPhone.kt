/*
 * Reads the peer's contact entry from history and returns its phone, or an empty string.
 */
package tz.co.julio.replica

import org.json.JSONObject

private suspend fun peerPhone(model: InboxModel, peer: JSONObject?): String =
    model.app.history.read("contact:${peer?.optString("replica_id")}")?.optString("phone").orEmpty()
