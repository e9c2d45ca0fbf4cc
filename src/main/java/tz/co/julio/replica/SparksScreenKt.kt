package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * Reads the saved Sparks order from history, keeps it only if it carries a reference or
 * request id, then refreshes the wallet data. Failures other than cancellation are shown
 * as an error message.
 */
suspend fun sparksWalletSheetReload(
    model: InboxModel,
    owner: Int,
    busy: MutableState<Boolean>,
    order: MutableState<JSONObject?>,
    historyReady: MutableState<Boolean>,
    credential: String,
    current: Boolean,
    data: MutableState<JSONObject?>,
    error: MutableState<String?>,
) {
    busy.value = true
    try {
        // An entry lacking both keys becomes null, clearing any earlier order.
        val saved = model.app.history.read("sparks-order", owner)?.takeIf {
            it.has("reference") || it.has("request_id")
        }
        order.value = saved
        historyReady.value = true
        sparksWalletSheetRefresh(model, credential, current, owner, busy, data, error)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops rather than showing the cancel as an
        // error.
        throw e
    } catch (e: Exception) {
        // This also undoes the true set above when the refresh fails.
        historyReady.value = false
        error.value = userMessage(e)
    } finally {
        busy.value = false
    }
}
