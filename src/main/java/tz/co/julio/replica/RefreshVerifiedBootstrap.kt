/*
 * Runs bootstrapRequest with the credential inside recoveryRequest, yielding a Result.
 */
package tz.co.julio.replica

import org.json.JSONObject

internal suspend fun InboxModel.refreshVerifiedBootstrap(credential: String): Result<JSONObject> =
    recoveryRequest { bootstrapRequest(credential) }
