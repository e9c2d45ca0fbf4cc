/*
 * Callback that makes a message the reply target, turns the SMS flag off and tells the model
 * typing has stopped.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ReplySentAction(
    private val message: JSONObject,
    private val model: InboxModel,
    private val reply: MutableState<JSONObject?>,
    private val sms: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        reply.value = message
        sms.value = false
        model.typing(false)
    }
}
