/*
 * Unlocks one SMS number with a stored secret, checking BiometricLockPolicy.current and the app
 * lock before and after privacy.unlock, all on Dispatchers.Default. A change seen after unlocking
 * calls lockAll and is reported as a rejection. Any other exception shows the lock-phrase message,
 * cancellation is passed on, and busy is reset to false on every exit.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun unlockLockGate(
    owner: Int,
    credential: String,
    model: InboxModel,
    privacy: SmsPrivacy,
    number: String,
    secret: String,
    error: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    try {
        val accepted = withContext(Dispatchers.Default) {
            // check throws IllegalStateException if the policy fails or the app is locked, so
            // unlock is skipped and the generic catch reports it.
            check(
                BiometricLockPolicy.current(
                    owner,
                    credential,
                    model.app.session.userId,
                    model.app.session.token,
                    model.app.foreground
                ) && !model.state.value.appLocked
            )
            val result = privacy.unlock(number, secret)
            // The policy or app lock may have changed while unlocking; if so, lock everything again.
            if (!BiometricLockPolicy.current(
                    owner,
                    credential,
                    model.app.session.userId,
                    model.app.session.token,
                    model.app.foreground
                ) ||
                model.state.value.appLocked
            ) {
                privacy.lockAll()
                false
            } else {
                result
            }
        }
        if (!accepted) error.value =
            "Lock phrase changed, or Ciao was locked. Use your phrase and enable biometrics again."
    } catch (failure: CancellationException) {
        throw failure
    } catch (_: Exception) {
        error.value = "Could not unlock. Use your lock phrase."
    } finally { busy.value = false }
}
