/*
 * Sets or resets the app PIN on the server, saves it locally, then marks the app unlocked and
 * refreshes.
 */
package tz.co.julio.replica

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal suspend fun InboxModel.setupPin(pin: String, resetPassword: String?, current: String?) {
    // Anything but exactly six digits throws before any request is made.
    require(pin.matches(Regex("[0-9]{6}")))
    val password = "Replica-PIN-$pin"
    // A non-null resetPassword selects the reset endpoint.
    val path = if (resetPassword == null) "app-lock/setup" else "app-lock/reset"
    api.call(
        path,
        "POST",
        json(
            "password" to password,
            "password_confirmation" to password,
            "current_lock" to current,
            "account_password" to resetPassword,
            "target" to "app",
        ),
    )
    // If api.call throws, none of the local updates below happen.
    app.biometricLocks.remove("app")
    withContext(Dispatchers.IO) { savePinToSession(password) }
    app.session.appLockEnabled = true
    app.session.clientLocked = false
    mutable.update { it.copy(appLockEnabled = true, appLocked = false, notice = "App lock saved") }
    refresh()
}
