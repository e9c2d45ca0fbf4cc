/*
 * Click handler that flips a comment's liked flag on the server in a coroutine, then updates
 * matching list entries with the new flag and the server's like count.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class ToggleCommentLike(
    private val comment: JSONObject,
    private val scope: CoroutineScope,
    private val model: InboxModel,
    private val base: String,
    private val comments: MutableState<List<JSONObject>>,
    private val error: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        val liked = !comment.optBoolean("liked")
        scope.launch {
            try {
                val result = model.api.call("$base/comments/${comment.optInt("id")}/like", "PUT", json("liked" to liked))
                comments.value = comments.value.map { item ->
                    if (item.optInt("id") == comment.optInt("id")) {
                        // Entries are copied rather than mutated so the list holds new objects;
                        // matching is by id, so every entry with that id changes.
                        JSONObject(item.toString()).put("liked", liked).put("likes", result.optInt("likes"))
                    } else {
                        item
                    }
                }
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so the scope can stop the coroutine; only other
                // failures reach the error state.
                throw cancelled
            } catch (failed: Exception) {
                error.value = failed.userMessage()
            }
        }
    }
}
