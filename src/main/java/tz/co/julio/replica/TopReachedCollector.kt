/*
 * Asks the model for older messages each time the flow emits true and ignores false.
 */
package tz.co.julio.replica

import kotlinx.coroutines.flow.FlowCollector

internal class TopReachedCollector<T>(
    private val model: InboxModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            model.older()
        }
    }
}
