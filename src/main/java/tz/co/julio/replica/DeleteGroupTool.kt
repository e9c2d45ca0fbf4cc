/*
 * Deletes one group tool of a conversation on the server, then reloads the conversation's tool
 * list into itemsState once the call returns.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun deleteGroupTool(
    model: InboxModel,
    conversation: String,
    tool: JSONObject,
    itemsState: MutableState<List<JSONObject>>,
) {
    model.api.call("conversations/${conversation}/group-tools/${tool.optInt("id")}", "DELETE")
    loadGroupTools(model, conversation, itemsState)
}
