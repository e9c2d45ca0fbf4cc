/*
 * Toggles the love reaction: the server's returned post replaces the local one, then the caller is
 * notified.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun setPostReaction(
    model: InboxModel,
    base: String,
    changed: (JSONObject) -> Unit,
    post: MutableState<JSONObject>,
    error: MutableState<String>,
) {
    try {
        // Sends null when the current reaction is love, otherwise love, so any other reaction
        // becomes love.
        post.value = model.api.call(
            "$base/reaction",
            "PUT",
            json("reaction" to if (post.value.optString("viewer_reaction") == "love") null else "love"),
        ).getJSONObject("post")
        changed(post.value)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (failed: Exception) {
        error.value = failed.userMessage()
    }
}
