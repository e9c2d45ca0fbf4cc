/*
 * Clears a person's display name on the server, then stores a copy of the profile with
 * display_name set to JSON null as the fresh state, saves it to history, requests a refresh and
 * leaves edit mode.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun personProfileDisplayNameReset(
    model: InboxModel,
    id: Int,
    display: JSONObject,
    fresh: MutableState<JSONObject?>,
    editName: MutableState<Boolean>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
        try {
            model.api.call("people/$id/display-name", "DELETE")
            // The profile is copied through its string form, so the passed-in display object stays
            // unchanged.
            fresh.value = JSONObject(display.toString()).put("display_name", JSONObject.NULL)
            model.app.history.save("person:$id", fresh.value!!)
            model.refreshSoon()
            editName.value = false
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = userMessage(e)
        } finally { busy.value = false }
}
