/*
 * Refreshes the model's extras on each positive value; zero and negative values are ignored.
 */
package tz.co.julio.replica

import kotlinx.coroutines.flow.FlowCollector

private class ExtrasRefreshCollector(
    private val model: InboxModel,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        if (value > 0) model.refreshExtras()
    }
}
