/*
 * Sends DELETE when already following and POST otherwise. It then writes the server's follow flag
 * and count into a copy of the current profile. On any failure the profile goes back to the
 * previous snapshot, and busy is cleared on every path.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import org.json.JSONObject

// Follow toggle: reconciles the follow flag and count with the server's values, and restores the
// previous profile on failure.
internal suspend fun toggleFollow(
    model: InboxModel,
    id: Int,
    following: Boolean,
    display: JSONObject,
    previous: JSONObject,
    fresh: MutableState<JSONObject?>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val result = model.api.call("people/$id/follow", if (following) "DELETE" else "POST") as JSONObject
        // If the reply has no count, the displayed count is kept. For example, a reply of
        // following=true with no count, when display shows 12, gives true and 12.
        fresh.value = JSONObject(fresh.value!!.toString())
            .put("following", result.optBoolean("following"))
            .put("followers_count", result.optInt("followers_count", display.optInt("followers_count")))
    } catch (error_: CancellationException) {
        throw error_
    } catch (error_: Exception) {
        // Restoring the snapshot undoes whatever profile value was shown before the request
        // failed.
        fresh.value = previous
        error.value = userMessage(error_)
    } finally {
        busy.value = false
    }
}
