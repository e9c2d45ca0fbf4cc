/*
 * Tries a typed lock phrase for one SMS number off the main thread and reports the result through
 * Compose state, clearing busy on every exit.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun unlockLockGateWithPhrase(
    model: InboxModel,
    owner: Int,
    privacy: SmsPrivacy,
    number: String,
    phrase: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    try {
        // The unlock runs only while the session still belongs to owner and has a token; otherwise
        // accepted is false without calling unlock.
        val accepted = withContext(Dispatchers.Default) { model.app.session.userId == owner && model.app.session.token != null && privacy.unlock(number, phrase.value) }
        // If another user is now signed in, no error is shown and the phrase is kept.
        if (model.app.session.userId == owner) {
            if (!accepted) error.value = "Phrase not accepted. Try again later if you have made several attempts."
            phrase.value = ""
        }
    } catch (failure: CancellationException) {
        throw failure
    } catch (_: Exception) { error.value = "Could not unlock. Try again." } finally { busy.value = false }
}
