/*
 * Sends the saved flag to the bookmark endpoint, then updates the local post and notifies the
 * caller; failures become an error message.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun setPostBookmark(
    model: InboxModel,
    base: String,
    saved: Boolean,
    changed: (JSONObject) -> Unit,
    post: MutableState<JSONObject>,
    error: MutableState<String>,
) {
    try {
        model.api.call("$base/bookmark", "PUT", json("saved" to saved))
        // Rebuilds from a string so the state gets a fresh object, not a mutated one.
        post.value = JSONObject(post.value.toString()).put("bookmarked", saved)
        changed(post.value)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (failed: Exception) {
        error.value = failed.userMessage()
    }
}
