/*
 * Creates a time-based fade collection on the server from a preset. The policy, tagged with the
 * new collection id, goes to the change callback, and then the sheet is dismissed. Failures land
 * in the error state, and busy is cleared on every exit. applyFadePreset runs it with throwaway
 * states and reads success from whether the error stays empty.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.util.concurrent.CancellationException
import org.json.JSONObject

suspend fun createFadeCollection(
    preset: FadeCollectionPreset,
    model: InboxModel,
    id: String,
    change: (JSONObject) -> Unit,
    dismiss: () -> Unit,
    trace: MutableState<Boolean>,
    error: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        val fade = json("rule" to "time", "seconds" to preset.seconds, "trace" to trace.value)
        val collection = model.api.call("conversations/$id/fade/collections", "POST", json("name" to preset.title, "fade" to fade)) as JSONObject
        // put returns the same object, so the policy passed on is fade plus the response's id, or
        // an empty string if the response has none.
        change(fade.put("collection", collection.optString("id")))
        dismiss()
    } catch (error: CancellationException) {
        throw error
    } catch (caught: Exception) {
        error.value = userMessage(caught)
    } finally {
        busy.value = false
    }
}

// A preset makes its collection and hands the composer the new policy; false when that failed.
suspend fun applyFadePreset(preset: FadeCollectionPreset, model: InboxModel, id: String, trace: Boolean, change: (JSONObject?) -> Unit, dismiss: () -> Unit): Boolean {
    val error = mutableStateOf("")
    createFadeCollection(preset, model, id, change, dismiss, mutableStateOf(trace), error, mutableStateOf(true))
    return error.value.isEmpty()
}
