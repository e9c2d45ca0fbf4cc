/*
 * Reports a 401 failure flagged access_revoked when a revocation matches the current session
 * owner.
 */
package tz.co.julio.replica

import kotlinx.coroutines.flow.FlowCollector

internal class OwnerRevocationCollector(
    private val model: InboxModel,
) : FlowCollector<ReplicaApp.OwnerRevocation> {
    override suspend fun emit(value: ReplicaApp.OwnerRevocation) {
        val currentToken = model.app.session.token
        // All four checks must hold: a retired model, another user, no token or a different
        // fingerprint leaves the revocation ignored.
        val matchesCurrentOwner = !model.retired &&
            value.owner == model.app.session.userId &&
            currentToken != null &&
            value.fingerprint == AccountIsolation.fingerprint(currentToken)
        if (matchesCurrentOwner) {
            model.failure(ApiFailure(401, json("access_revoked" to true)))
        }
    }
}
