/*
 * Forwards each state's user id downstream, and a null user or a missing id both give 0.
 */
package tz.co.julio.replica

import kotlinx.coroutines.flow.FlowCollector

class UserIdFlowCollector(
    private val downstream: FlowCollector<Int>
) : FlowCollector<InboxState> {
    override suspend fun emit(value: InboxState) {
        val userId = value.user?.optInt("id") ?: 0
        downstream.emit(userId)
    }
}
