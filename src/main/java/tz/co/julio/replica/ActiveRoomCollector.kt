/*
 * Forwards each call state downstream as its room id while connected, or null when disconnected.
 */
package tz.co.julio.replica

import kotlinx.coroutines.flow.FlowCollector

class ActiveRoomCollector(
    private val downstream: FlowCollector<String?>
) : FlowCollector<CallState> {
    override suspend fun emit(value: CallState) {
        val active = value.roomId.takeIf { value.connected }
        downstream.emit(active)
    }
}
