/*
 * Has the model's api load the bootstrap JSON for a credential through InboxReconciliation.
 */
package tz.co.julio.replica

import org.json.JSONObject

suspend fun InboxModel.loadBootstrapResponse(
    credential: String
): JSONObject {
    return InboxReconciliation.load(api, credential)
}
