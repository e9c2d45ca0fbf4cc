/*
 * Binds one feed post, chosen by index, to a post card and builds the card's callbacks from the
 * screen's shared state holders. Each callback is remembered against the inputs it captures, so
 * recomposition reuses it until one of those keys changes. The card receives the post, its
 * highlight flag and the posting permission alongside the actions.
 */
package tz.co.julio.replica

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Renders one post card of the group feed list.
internal class GroupFeedItemContent(
    private val items: List<JSONObject>,
    private val state: InboxState,
    private val model: InboxModel,
    private val canPost: Boolean,
    private val mediaPreview: MutableState<JSONObject?>,
    private val reactPost: MutableState<JSONObject?>,
    private val group: String,
    private val coroutineScope: CoroutineScope,
    private val posts: MutableState<List<JSONObject>>,
    private val before: MutableState<Int?>,
    private val deletePost: MutableState<JSONObject?>,
    private val highlighted: MutableState<Int?>,
    private val comments: MutableState<JSONObject?>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items.
        val p = items[index]
        val highlightId = highlighted.value
        // Lit only when a highlight id is set and equals the post's numeric id.
        val lit = highlightId != null && highlightId == p.optInt("id")
        val mediaClose = remember(mediaPreview) { GroupFeedMediaPreviewSetter(mediaPreview) }
        // Keyed on the post, so each card's react and delete setters target its own post.
        val react = remember(reactPost, p) { GroupFeedReactPostSetter(p, reactPost) }
        val toggleComments = remember(p) { GroupFeedCommentsSetter(p, comments) }
        val loadComments = remember(model, group, p, coroutineScope, posts, before) {
            LoadPostComments(model, group, p, coroutineScope, busy, posts, comments, before, error)
        }
        val requestDelete = remember(deletePost, p) { GroupFeedDeletePostSetter(p, deletePost) }
        // Retry does not receive the post, so it reloads through the group-level load action.
        val retry = remember(coroutineScope, posts, model, group, before) {
            GroupFeedLoadAction(coroutineScope, model, group, busy, posts, comments, before, error)
        }
        GroupPostCard(
            p, state, model, lit, canPost, mediaClose, react,
            toggleComments, loadComments, requestDelete, retry
        )
    }
}
