package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

// Sends an already confirmed draft. The composer is cleared only if it still
// holds the text that was sent.
internal suspend fun sendConfirmedSms(
    carrier: CarrierSms,
    conversation: String,
    confirmation: SmsDraft,
    body: MutableState<String>,
    failure: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        carrier.send(
            conversation,
            confirmation.number,
            confirmation.body,
            confirmation.sim,
            confirmation.id,
        )
        // Text typed while the send was in flight is kept; only an unchanged composer is cleared.
        if (body.value == confirmation.body) body.value = ""
    } catch (cancelled: CancellationException) {
        // Cancellation propagates instead of being shown as a send failure.
        throw cancelled
    } catch (error: Exception) {
        failure.value = error.message ?: "SMS could not be sent."
    } finally {
        busy.value = false
    }
}
