/*
 * Callback that opens a group tool: it launches model.open in the view model's scope with the
 * tool's id and title, and passes any thrown failure to model.failure.
 */
package tz.co.julio.replica

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class OpenGroupToolAction(
    private val model: InboxModel,
    private val conversation: String,
    private val tool: JSONObject,
    private val dismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        model.viewModelScope.launch { runCatching { model.open(conversation, tool.optInt("id"), tool.optString("title")) }.onFailure(model::failure) }
        // Dismisses at once, without waiting for the launched open to finish.
        dismiss()
    }
}
