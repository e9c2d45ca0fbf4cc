/*
 * Hands the PIN-derived password to the session's savePin.
 */
package tz.co.julio.replica

internal suspend fun InboxModel.savePinToSession(password: String) {
    app.session.savePin(password)
}
