package tz.co.julio.replica

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each app state to the signed-in account id, or 0 when there is no user. */
class UserIdFlow(
    private val upstream: Flow<InboxState>
) : Flow<Int> {
    /**
     * Emits once per upstream state; repeated ids are passed on, not filtered.
     */
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(UserIdFlowCollector(collector))
    }
}
