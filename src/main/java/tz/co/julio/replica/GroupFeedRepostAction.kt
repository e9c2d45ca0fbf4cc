/*
 * Builds a callback that posts a repost request to the group's posts path through model.action,
 * and from that call's callback launches groupFeedLoad with the shared states.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.UUID

internal class GroupFeedRepostAction(private val model: InboxModel, private val group: String, private val post: JSONObject, private val scope: CoroutineScope, private val busy: MutableState<Boolean>, private val posts: MutableState<List<JSONObject>>, private val comments: MutableState<JSONObject?>, private val before: MutableState<Int?>, private val error: MutableState<String?>): () -> Unit {
    // Reposts the post into the group, then reloads the feed once the server answers.
    override fun invoke() {
        // Each call makes a fresh random client_id, and getInt throws JSONException if the post
        // lacks an integer id.
        model.action("groups/$group/posts", json("client_id" to UUID.randomUUID().toString(), "repost_of" to post.getInt("id"), "allow_repost" to true, "allow_download" to false)) {
            scope.launch { groupFeedLoad(model, group, busy, posts, comments, before, error) }
        }
    }
}
