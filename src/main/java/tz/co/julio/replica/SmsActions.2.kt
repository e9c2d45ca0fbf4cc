/*
 * Composable that makes one attempt to forward the given messages when it first enters
 * composition. It checks the signed-in owner, the session and the lock state, then passes each
 * message's created time and body to the model. Any failure is shown as a notice.
 */
package tz.co.julio.replica

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.concurrent.CancellationException
import org.json.JSONObject

@Composable
internal fun SmsForwardRoute(messages: List<JSONObject>, model: InboxModel, currentNumber: String, currentBody: String, dismiss: () -> Unit) {
    val state by model.state.collectAsStateWithLifecycle()
    val user = state.user
    // A missing user gives an owner of 0.
    val owner = user?.optInt("id") ?: 0
    val credential = model.app.session.token
    // Keyed on Unit, so the block runs only once, using the state captured at first composition.
    LaunchedEffect(Unit) {
        // Cancellation is rethrown so that leaving composition shows no notice; dismiss runs in
        // finally in every outcome.
        try {
            check(SmsRecipientPolicy.authorized(owner, credential, model.app.session.userId, model.app.session.token, state.appLocked || model.app.session.clientLocked))
            model.beginSmsForward(SmsActions.forwarded(messages.map { it.optLong("created") to it.optString("body") }), currentNumber, currentBody)
        } catch (cancelled: CancellationException) { throw cancelled } catch (exception: Exception) { model.notice(exception.userMessage()) } finally { dismiss() }
    }
}
