/*
 * Loads the carrier's SIM list into shared Compose state, then picks a SIM through preferredSim
 * using the previous selection's id, and puts a readable message in failure when loading fails.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

private class RefreshSimsTask(
    private val carrier: CarrierSms,
    private val sims: MutableState<List<SmsSim>>,
    private val selectedSim: MutableState<SmsSim?>,
    private val failure: MutableState<String?>,
) {
    suspend fun run() {
        try {
            val loaded = carrier.sims()
            sims.value = loaded
            // The old id is read before reassignment, or is null when nothing was chosen.
            selectedSim.value = carrier.preferredSim(loaded, selectedSim.value?.id)
        } catch (cause: CancellationException) {
            // Rethrown so that cancelling the coroutine is not reported as a SIM failure.
            throw cause
        } catch (_: Exception) {
            failure.value = "SIM information is unavailable. Check phone permissions."
        }
    }
}

// Reloads the SIM list and keeps the chosen SIM where it is still there.
internal suspend fun loadSims(
    carrier: CarrierSms,
    sims: MutableState<List<SmsSim>>,
    selectedSim: MutableState<SmsSim?>,
    failure: MutableState<String?>,
) = RefreshSimsTask(carrier, sims, selectedSim, failure).run()
