/*
 * Saves a conversation's fade policy with a PUT, then passes a policy rebuilt from the same states
 * to change, schedules a refresh and dismisses. These steps run only if the call succeeded. Errors
 * go to the error state, and busy is always reset.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

suspend fun saveFadePolicy(
    model: InboxModel,
    id: String,
    change: (JSONObject) -> Unit,
    dismiss: () -> Unit,
    rule: MutableState<String>,
    trace: MutableState<Boolean>,
    sameCall: String,
    seconds: MutableIntState,
    error: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        model.api.call("conversations/$id/fade", "PUT", json("fade" to buildPolicy(rule, trace, sameCall, seconds)))
        change(buildPolicy(rule, trace, sameCall, seconds))
        model.refreshSoon()
        dismiss()
    } catch (error: CancellationException) {
        throw error
    } catch (caught: Exception) {
        error.value = userMessage(caught)
    } finally {
        busy.value = false
    }
}

// The same policy FadeSheet builds: keep alone, else the rule and trace, with seconds or the call's room.
fun buildPolicy(rule: MutableState<String>, trace: MutableState<Boolean>, sameCall: String, seconds: MutableIntState): JSONObject =
    if (rule.value == "keep") json("rule" to "keep") else json("rule" to rule.value, "trace" to trace.value).apply {
        // Only time carries seconds and only call or meeting carries the room id; rule time with
        // seconds 300 yields rule, trace and seconds 300.
        when (rule.value) {
            "time" -> put("seconds", seconds.intValue)
            "call", "meeting" -> put("room_id", sameCall)
        }
    }
