/*
 * Private helper with the same body as refreshGroupTools: it delegates straight to loadGroupTools.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private suspend fun reloadGroupTools(
    model: InboxModel,
    conversation: String,
    itemsState: MutableState<List<JSONObject>>,
) = loadGroupTools(model, conversation, itemsState)
