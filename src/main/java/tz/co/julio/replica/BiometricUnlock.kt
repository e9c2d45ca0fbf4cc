/*
 * Unlocks a scope with biometrics: the vault shows the prompt and returns the stored secret, which
 * reaches unlock only if the captured session is still current and the app is in the foreground.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun unlockWithBiometrics(
    vault: BiometricLocks,
    activity: MainActivity,
    lockScope: String,
    owner: Int,
    token: String,
    model: InboxModel,
    unlock: (String) -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    busy.value = true
    error.value = null
    try {
        val secret = vault.authenticate(activity, lockScope, owner, token)
        // If the session changed during the prompt, the secret is dropped and no error is shown.
        if (
            BiometricLockPolicy.current(
                owner,
                token,
                model.app.session.userId,
                model.app.session.token,
                model.app.foreground,
            )
        ) {
            unlock(secret)
        }
    } catch (cause: CancellationException) {
        throw cause
    } catch (error_: Exception) {
        error.value = error_.userMessage()
    } finally {
        busy.value = false
    }
}
