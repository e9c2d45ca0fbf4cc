/*
 * Posts a support request for the destination's order, closes the form on success, and puts a
 * confirmation or the failure text into error.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException

suspend fun sendSupportRequest(
    model: InboxModel,
    dest: BusinessDestination,
    supportKind: MutableState<String>,
    supportBody: MutableState<String>,
    support: MutableState<Boolean>,
    error: MutableState<String>
) {
    try {
        // Each call makes a new request_id, so a retry carries a different id.
        model.api.call("business-orders/" + dest.order + "/support", "POST", json(
            "request_id" to UUID.randomUUID().toString(), "kind" to supportKind.value, "body" to supportBody.value
        ))
        support.value = false
        error.value = "Request sent. A refund request is not a completed payment refund."
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = userMessage(e)
    }
}
