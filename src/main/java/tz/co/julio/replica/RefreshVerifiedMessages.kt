/*
 * Runs refreshVerifiedMessagesSync inside recoveryRequest with this model, returning its nullable
 * outcome as a Result.
 */
package tz.co.julio.replica

import org.json.JSONObject

internal suspend fun InboxModel.refreshVerifiedMessages(
    ready: Boolean,
    active: String?,
    existing: List<JSONObject>,
): Result<JSONObject?> = recoveryRequest { refreshVerifiedMessagesSync(ready, this, active, existing) }
