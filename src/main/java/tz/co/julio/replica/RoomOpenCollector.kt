/*
 * For each emitted room id, opens it in the tools first, then in realtime.
 */
package tz.co.julio.replica

import kotlinx.coroutines.flow.FlowCollector

internal class RoomOpenCollector(
    private val model: InboxModel,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        val id = value
        model.tools.open(id)
        model.realtime.room(id)
    }
}
