/*
 * Serves as a row's click callback: in discover mode it stages the group for joining, otherwise it
 * opens the conversation on the model's scope.
 */
package tz.co.julio.replica

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** Row click target for a conversation or discovered group. */
internal class ConversationListRowTap(
    private val item: JSONObject,
    private val model: InboxModel,
    private val discover: MutableState<Boolean>,
    private val join: MutableState<JSONObject?>,
) : () -> Unit {
    override fun invoke() {
        if (discover.value) {
            // Groups already requested do nothing.
            if (!item.optBoolean("requested")) join.value = item
        } else {
            // getString throws when id is absent, before anything launches.
            val id = item.getString("id")
            // Open failures go to model.failure instead of escaping the coroutine.
            model.viewModelScope.launch { runCatching { model.open(id) }.onFailure(model::failure) }
        }
    }
}
