/*
 * Removes the transfer named by the row's "id" field; a missing id throws.
 */
package tz.co.julio.replica

import org.json.JSONObject

suspend fun removeTransfer(model: InboxModel, row: JSONObject) {
    model.app.transfers.remove(row.getString("id"))
}
