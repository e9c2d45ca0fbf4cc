/*
 * Replaces the inbox conversation list with a cached snapshot and marks the inbox ready. Snapshots
 * are dropped if they are null, if the user or token has changed since the load began, or if the
 * app is locked or revealed.
 */
package tz.co.julio.replica

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import org.json.JSONObject

internal class InboxCacheCollector(
    private val model: InboxModel,
    private val owner: Int,
    private val credential: String
) : FlowCollector<JSONObject?> {
    override suspend fun emit(cached: JSONObject?) {
        if (cached == null
            || model.app.session.userId != owner
            || model.app.session.token != credential
            || model.mutable.value.appLocked
            || model.mutable.value.revealed
        ) {
            return
        }
        model.mutable.update {
            it.copy(
                conversations = cached.optJSONArray("conversations")?.objects().orEmpty(),
                inboxReady = true
            )
        }
    }
}
