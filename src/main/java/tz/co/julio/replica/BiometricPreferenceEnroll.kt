/*
 * Enrolls a typed phrase behind biometrics. It checks that the captured session is still current,
 * in the foreground and not app-locked, then verifies the phrase, checks again, and only then
 * stores it in the vault. While it runs busy is set. On success setup closes and the phrase
 * clears, and any other failure ends up in error.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun enrollBiometricPhrase(
    lockScope: String,
    owner: Int,
    token: String,
    model: InboxModel,
    verify: suspend (String) -> Unit,
    vault: BiometricLocks,
    activity: MainActivity,
    busy: MutableState<Boolean>,
    phrase: MutableState<String>,
    setup: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    busy.value = true
    try {
        // The app scope uses the PIN-prefixed phrase, so verify and enroll both see the same
        // value.
        val secret = if (lockScope == BiometricLockPolicy.APP) {
            BiometricLockPolicy.appPhrase(phrase.value)
        } else {
            phrase.value
        }
        check(
            BiometricLockPolicy.current(
                owner,
                token,
                model.app.session.userId,
                model.app.session.token,
                model.app.foreground,
            ) && model.state.value.appLocked == false
        )
        verify(secret)
        // The session may have changed while the phrase was being verified.
        check(
            BiometricLockPolicy.current(
                owner,
                token,
                model.app.session.userId,
                model.app.session.token,
                model.app.foreground,
            ) && model.state.value.appLocked == false
        )
        vault.enroll(activity, lockScope, secret)
        setup.value = false
        phrase.value = ""
    } catch (cause: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops instead of showing up as an error
        // message.
        throw cause
    } catch (error_: Exception) {
        error.value = error_.userMessage()
    } finally {
        busy.value = false
    }
}
