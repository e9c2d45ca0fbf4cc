/*
 * Syncs the active conversation through threadRequest when ready, otherwise returns null.
 */
package tz.co.julio.replica

import org.json.JSONObject

internal suspend fun refreshVerifiedMessagesSync(
    ready: Boolean,
    model: InboxModel,
    active: String?,
    existing: List<JSONObject>,
): JSONObject? =
    if (!ready) {
        null
    } else {
        // When ready, a null active throws from the !! check.
        model.threadRequest(active!!, "conversations/$active/sync", "POST", model.syncBody(active, existing))
    }
