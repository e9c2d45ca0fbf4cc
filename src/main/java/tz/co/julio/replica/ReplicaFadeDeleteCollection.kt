/*
 * Deletes one fade collection on the server, then removes it from the shown list and schedules a
 * refresh; failures go to the error state, and busy always ends false.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

suspend fun deleteFadeCollection(
    model: InboxModel,
    id: String,
    collection: JSONObject,
    collections: MutableState<List<JSONObject>>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    try {
        model.api.call("conversations/$id/fade/collections/${collection.optString("id")}", "DELETE")
        // Identity comparison drops only this exact object, not equal copies.
        collections.value = collections.value.filter { it !== collection }
        model.refreshSoon()
    } catch (error: CancellationException) {
        throw error
    } catch (caught: Exception) {
        error.value = userMessage(caught)
    } finally {
        busy.value = false
    }
}
