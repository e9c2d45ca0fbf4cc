/*
 * Callback that asks the model for messages older than one given message.
 */
package tz.co.julio.replica

import org.json.JSONObject

private class OlderMessageAction(
    private val model: InboxModel,
    private val message: JSONObject,
) : () -> Unit {
    override fun invoke() {
        // optLong yields 0 when the message has no sequence field.
        model.older(message.optLong("sequence"))
    }
}
