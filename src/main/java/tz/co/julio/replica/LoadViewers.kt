/*
 * Fetches the viewer list for one moment and publishes it only if that moment is still the one at
 * the current index. A late response or error for a moment the user has moved past is dropped.
 * viewersRequest is cleared whatever the outcome.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun InboxModel.loadViewers(
    requestedId: String,
    items: List<JSONObject>,
    index: MutableIntState,
    viewers: MutableState<List<JSONObject>>,
    error: MutableState<String?>,
    viewersRequest: MutableState<String?>,
) {
    try {
        val response = api.call("moments/$requestedId/viewers") as JSONObject
        // A response with no "viewers" array yields an empty list rather than failing.
        val result = response.optJSONArray("viewers")?.objects() ?: emptyList()
        // Only apply the result if the requested moment is still the one on screen.
        if (items.getOrNull(index.value)?.optString("id") == requestedId) {
            viewers.value = result
        }
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        if (items.getOrNull(index.value)?.optString("id") == requestedId) {
            error.value = e.userMessage()
        }
    } finally {
        // Cleared even on cancellation, so a new request for the same moment can start.
        viewersRequest.value = null
    }
}
