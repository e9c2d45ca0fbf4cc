/*
 * Binds a post and a comments state into a no-argument callback that forwards both to
 * groupFeedSetComments.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class GroupFeedCommentsSetter(private val post: JSONObject, private val comments: MutableState<JSONObject?>): () -> Unit {
    override fun invoke() = groupFeedSetComments(comments, post)
}
