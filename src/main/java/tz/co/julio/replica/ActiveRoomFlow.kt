package tz.co.julio.replica

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each call state to the joined room id, or null while not connected. */
class ActiveRoomFlow(
    private val upstream: Flow<CallState>
) : Flow<String?> {
    /**
     * Emits once per call state; consecutive equal values are not filtered.
     */
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(ActiveRoomCollector(collector))
    }
}
