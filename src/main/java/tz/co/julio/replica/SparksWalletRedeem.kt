/*
 * Redeems a spark access plan for its months, then stores the reply as wallet data and in history,
 * closes the redeem choice and refreshes extras; failures only set the error.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

suspend fun redeemSpark(
    model: InboxModel,
    plan: SparkAccessPlan,
    credential: String,
    busy: MutableState<Boolean>,
    redemptionRequest: MutableState<String?>,
    data: MutableState<JSONObject?>,
    owner: Int,
    redeem: MutableState<SparkAccessPlan?>,
    error: MutableState<String?>,
) {
    busy.value = true
    try {
        // The request id is read from shared state rather than made here, so repeat calls with
        // unchanged state send the same id.
        val response = model.api.call(
            "sparks/access",
            "POST",
            json("months" to plan.months, "request_id" to redemptionRequest.value),
            credential = credential,
        )
        data.value = response
        // History is written only for a non-null reply, keyed by sparks and the owner.
        data.value?.let { model.app.history.save("sparks", it, owner) }
        redeem.value = null
        error.value = null
        model.refreshExtras()
    } catch (problem: CancellationException) {
        throw problem
    } catch (problem: Exception) {
        error.value = userMessage(problem)
    } finally {
        busy.value = false
    }
}
