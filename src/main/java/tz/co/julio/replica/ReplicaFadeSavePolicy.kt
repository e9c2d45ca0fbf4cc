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
        // Change, refresh and dismiss run only after the PUT succeeds; a failure keeps the dialog
        // open with a message.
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
