/*
 * Forwards each mute state from the call to the app's calls while this ticket still owns
 * registration.
 */
package tz.co.julio.replica

import androidx.core.telecom.CallControlScope
import java.util.concurrent.CancellationException

suspend fun CallControlScope.collectMuted(telecom: NativeTelecom, ticket: CallRegistrationGate.Ticket) =
    isMuted.collect {
        if (telecom.registration.owns(ticket)) {
            // Cancellation is rethrown so collection stops. Any other failure is reported and
            // collection keeps running.
            try { telecom.app.calls.systemMute(it) }
            catch (error: CancellationException) { throw error }
            catch (error: Exception) {
                telecom.app.calls.captureUnavailable("Microphone could not change. Tap the microphone to retry.")
            }
        }
    }
