/*
 * Checks a lock phrase for a settings action by unlocking on a background thread, and throws
 * IllegalStateException when it is rejected.
 */
package tz.co.julio.replica

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun confirmSettingsSecret(privacy: SmsPrivacy, number: String, secret: String) {
    val accepted = withContext(Dispatchers.Default) { privacy.unlock(number, secret) }
    check(accepted) { "The lock phrase does not match, or the retry limit was reached." }
}
