/*
 * Forwards each list of message ids emitted by the flow to the model, together with the state's
 * active value.
 */
package tz.co.julio.replica

import kotlinx.coroutines.flow.FlowCollector

private class MessageIdsCollector<T>(
    private val model: InboxModel,
    private val state: InboxState,
) : FlowCollector<List<Int>> {
    override suspend fun emit(value: List<Int>) {
        model.observeMessages(state.active, value)
    }
}
