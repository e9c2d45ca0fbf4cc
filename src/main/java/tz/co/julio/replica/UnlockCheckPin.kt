/*
 * Asks the model's session whether the given password matches its PIN.
 */
package tz.co.julio.replica

internal class UnlockCheckPin(private val model: InboxModel, private val password: String) {
    fun run(): Boolean = model.app.session.checkPin(password)
}
