/*
 * Thin read and write helpers wrap Compose state holders so callers get and set wallet, plan,
 * order, guide and flag values through functions instead of touching the state objects directly.
 * The suspend refresh ties several of them together. It raises the busy flag and fetches "sparks"
 * with the given credential. If the result still belongs to the signed-in owner, it publishes the
 * result, stores it in history and clears the error. On failure it records a user message instead.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal fun readWalletData(state: MutableState<JSONObject?>): JSONObject? = state.value

internal fun writeWalletData(state: MutableState<JSONObject?>, value: JSONObject?) {
    state.value = value
}

private fun readWalletError(state: MutableState<String?>): String? = state.value

internal fun writeWalletError(state: MutableState<String?>, value: String?) {
    state.value = value
}

internal fun readWalletBusy(state: MutableState<Boolean>): Boolean = state.value

internal fun writeWalletBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSelectedPlanJson(state: MutableState<JSONObject?>): JSONObject? = state.value

internal fun writeSelectedPlanJson(state: MutableState<JSONObject?>, value: JSONObject?) {
    state.value = value
}

internal fun readOrderJson(state: MutableState<JSONObject?>): JSONObject? = state.value

internal fun writeOrderJson(state: MutableState<JSONObject?>, value: JSONObject?) {
    state.value = value
}

internal fun readInboxState(state: State<InboxState>): InboxState = state.value

internal fun readHistoryReady(state: MutableState<Boolean>): Boolean = state.value

private fun writeHistoryReady(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readRedeemPlan(state: MutableState<SparkAccessPlan?>): SparkAccessPlan? = state.value

internal fun writeRedeemPlan(state: MutableState<SparkAccessPlan?>, value: SparkAccessPlan?) {
    state.value = value
}

/**
 * MutableIntState is read and written through intValue, which keeps the month count unboxed.
 */
private fun readSelectedMonths(state: MutableIntState): Int = state.intValue

private fun writeSelectedMonths(state: MutableIntState, value: Int) {
    state.intValue = value
}

internal fun readRedemptionRequest(state: MutableState<String?>): String? = state.value

private fun writeRedemptionRequest(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun readShowAll(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowAll(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readGuide(state: MutableState<JSONObject?>): JSONObject? = state.value

internal fun writeGuide(state: MutableState<JSONObject?>, value: JSONObject?) {
    state.value = value
}

internal suspend fun sparksWalletSheetRefresh(
    model: InboxModel,
    credential: String?,
    current: Boolean,
    owner: Int,
    busy: MutableState<Boolean>,
    data: MutableState<JSONObject?>,
    error: MutableState<String?>,
) {
    try {
        writeWalletBusy(busy, true)
        try {
            val api = model.api
            // If the response is not a JSONObject, the cast throws ClassCastException, which the
            // generic catch below reports as an error message.
            val fresh = api.call("sparks", credential = credential) as JSONObject
            // Ignore results that no longer belong to the signed-in account
            if (!current || model.app.session.userId != owner) {
                // The early return still runs the outer finally, so busy is cleared, while the
                // existing data and error are left unchanged.
                return
            }
            writeWalletData(data, fresh)
            val history = model.app.history
            // Saving happens only after the owner check, so history is never written for an
            // account other than the current session's.
            history.save("sparks", fresh, owner)
            writeWalletError(error, null)
        } catch (e: CancellationException) {
            // Cancellation is rethrown rather than shown to the user, so the cancelled coroutine
            // stops normally.
            throw e
        } catch (e: Exception) {
            writeWalletError(error, userMessage(e))
        }
    } finally {
        // Busy is cleared on every exit: success, a stale result, a failure or cancellation.
        writeWalletBusy(busy, false)
    }
}
