/*
 * Click handler that passes the message load for one row to collectionsSheetRun, along with the
 * scope, busy flag and error state that the helper receives for running the suspend call.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class CollectionsSheetLoadMessagesClick(
    private val model: InboxModel,
    private val row: JSONObject,
    private val viewing: MutableState<List<JSONObject>>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
) : () -> Unit {
    override fun invoke() { collectionsSheetRun(scope, busy, error) { CollectionsSheetLoadMessages(model, row, viewing)() } }
}
