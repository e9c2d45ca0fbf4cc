/*
 * Buys one spark feature by posting its id, then clears the selection and reloads the wallet sheet
 * and the model; on failure it shows a message instead. Busy stays true throughout.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import java.util.UUID
import java.util.concurrent.CancellationException
import org.json.JSONObject

suspend fun purchaseSpark(
    model: InboxModel,
    feature: JSONObject,
    credential: String,
    busy: MutableState<Boolean>,
    selected: MutableState<JSONObject?>,
    current: Boolean,
    owner: Int,
    data: MutableState<JSONObject?>,
    error: MutableState<String?>,
) {
    busy.value = true
    try {
        // Each call sends a fresh random request id.
        model.api.call("sparks/purchase", "POST", json("feature" to feature.optString("id"), "request_id" to UUID.randomUUID().toString()), credential = credential)
        selected.value = null
        sparksWalletSheetRefresh(model, credential, current, owner, busy, data, error)
        model.refreshSoon()
    } catch (problem: CancellationException) {
        // Rethrown so that cancellation stops the coroutine instead of showing as an error.
        throw problem
    } catch (problem: Exception) {
        error.value = userMessage(problem)
        selected.value = null
    } finally {
        busy.value = false
    }
}
