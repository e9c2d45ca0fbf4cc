/*
 * Fills the SIM state from the carrier and reselects by the previous id; any error other than
 * cancellation leaves a permission hint in failure.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

private class RequestSmsAccessTask(
    private val carrier: CarrierSms,
    private val sims: MutableState<List<SmsSim>>,
    private val selectedSim: MutableState<SmsSim?>,
    private val failure: MutableState<String?>,
) {
    suspend fun run() {
        try {
            val loaded = carrier.sims()
            sims.value = loaded
            selectedSim.value = carrier.preferredSim(loaded, selectedSim.value?.id)
        } catch (cause: CancellationException) {
            // Cancellation passes through so the calling coroutine stops normally.
            throw cause
        } catch (_: Exception) {
            failure.value = "SIM information is unavailable. Check phone permissions."
        }
    }
}
