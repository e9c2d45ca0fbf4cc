/*
 * Binds a post and a delete-post state into a no-argument callback that forwards both to
 * groupFeedSetDeletePost.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class GroupFeedDeletePostSetter(private val post: JSONObject, private val deletePost: MutableState<JSONObject?>): () -> Unit {
    override fun invoke() = groupFeedSetDeletePost(deletePost, post)
}
