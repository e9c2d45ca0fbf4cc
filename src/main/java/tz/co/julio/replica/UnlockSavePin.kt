/*
 * Stores the given password as the PIN through the model's session.
 */
package tz.co.julio.replica

internal class UnlockSavePin(private val model: InboxModel, private val password: String) {
    fun run() {
        model.app.session.savePin(password)
    }
}
