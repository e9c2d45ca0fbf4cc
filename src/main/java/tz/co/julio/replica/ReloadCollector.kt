/*
 * Turns each signal from a flow into a pause of 200 milliseconds and then one loadBusiness call,
 * which writes into the screen states passed in at construction.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

// Waits briefly after each signal, then reloads the business content.
private class ReloadCollector(
    private val path: String,
    private val model: InboxModel,
    private val dest: BusinessDestination,
    private val loading: MutableState<Boolean>,
    private val search: MutableState<String>,
    private val data: MutableState<JSONObject>,
    private val reports: MutableState<List<JSONObject>>,
    private val offline: MutableState<Boolean>,
    private val product: MutableState<JSONObject?>,
    private val consent: MutableState<Boolean>,
    private val storeMuted: MutableState<Boolean>,
    private val error: MutableState<String?>
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // The emitted Unit carries nothing. Because emit suspends here, the emitter waits, so the
        // next signal is only handled after this pause and reload finish.
        delay(200)
        loadBusiness(path, model, dest, loading, search, data, reports, offline, product, consent, storeMuted, error)
    }
}
