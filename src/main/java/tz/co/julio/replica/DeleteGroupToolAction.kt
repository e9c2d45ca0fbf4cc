/*
 * Wraps a group-tool deletion as a no-argument function, so it can be passed wherever a () -> Unit
 * callback is expected; each invocation hands deleteGroupTool to runGroupTools together with the
 * captured scope, busy flag and error state.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class DeleteGroupToolAction(
    private val model: InboxModel,
    private val conversation: String,
    private val tool: JSONObject,
    private val itemsState: MutableState<List<JSONObject>>,
    private val scope: CoroutineScope,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        runGroupTools(scope, busyState, errorState) { deleteGroupTool(model, conversation, tool, itemsState) }
    }
}
