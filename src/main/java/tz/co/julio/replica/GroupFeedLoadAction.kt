/*
 * Turns a group feed load into a no-argument callback that launches groupFeedLoad in the given
 * scope with the group and its state holders.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class GroupFeedLoadAction(private val scope: CoroutineScope, private val model: InboxModel, private val group: String, private val busy: MutableState<Boolean>, private val posts: MutableState<List<JSONObject>>, private val comments: MutableState<JSONObject?>, private val before: MutableState<Int?>, private val error: MutableState<String?>): () -> Unit {
    override fun invoke() {
        // Invoke returns at once, and each call starts another coroutine.
        scope.launch { groupFeedLoad(model, group, busy, posts, comments, before, error) }
    }
}
