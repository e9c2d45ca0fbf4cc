/*
 * Casts a vote for one choice on a group tool by posting it to the tool's vote endpoint, then
 * reloads the tool list so the updated results show.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun voteGroupTool(
    model: InboxModel,
    conversation: String,
    tool: JSONObject,
    choice: Int,
    itemsState: MutableState<List<JSONObject>>,
) {
    model.api.call("conversations/${conversation}/group-tools/${tool.optInt("id")}/vote", "POST", json("choice" to choice))
    loadGroupTools(model, conversation, itemsState)
}
