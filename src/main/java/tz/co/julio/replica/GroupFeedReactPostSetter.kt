/*
 * Binds a post and a react-post state into a no-argument callback that forwards both to
 * groupFeedSetReactPost.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class GroupFeedReactPostSetter(private val post: JSONObject, private val reactPost: MutableState<JSONObject?>): () -> Unit {
    override fun invoke() = groupFeedSetReactPost(reactPost, post)
}
