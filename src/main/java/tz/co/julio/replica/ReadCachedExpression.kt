/*
 * Reads the cached "expression" entry for an owner from app history, or null.
 */
package tz.co.julio.replica

import org.json.JSONObject

suspend fun InboxModel.readCachedExpression(owner: Int): JSONObject? {
    return app.history.read("expression", owner)
}
