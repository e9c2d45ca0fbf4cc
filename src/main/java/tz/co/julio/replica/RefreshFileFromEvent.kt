/*
 * Refreshes the file named by the event's resource_id, or an empty name if absent.
 */
package tz.co.julio.replica

import org.json.JSONObject

suspend fun InboxModel.refreshFileFromEvent(event: JSONObject) {
    refreshFile(
        event.optString("resource_id")
    )
}
