/*
 * Renders one queued outbox row as card content: its body text, a state line, and Retry and
 * Send-now buttons. Retry hands the row and all shared screen state holders to retryRow. Send now
 * launches sendRow in the given coroutine scope with only the model and row.
 */
package tz.co.julio.replica

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Card content for a queued outbox row: its body, its state and the retry / send actions.
internal class BusinessRowColumnContent(
    private val row: JSONObject,
    private val scope: CoroutineScope,
    private val model: InboxModel,
    private val path: String,
    private val dest: BusinessDestination,
    private val loading: MutableState<Boolean>,
    private val search: MutableState<String>,
    private val data: MutableState<JSONObject>,
    private val reports: MutableState<List<JSONObject>>,
    private val offline: MutableState<Boolean>,
    private val product: MutableState<JSONObject?>,
    private val consent: MutableState<Boolean>,
    private val storeMuted: MutableState<Boolean>,
    private val error: MutableState<String?>
) {
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.Top) {
            val body = row.optJSONObject("body")
            // A row without a "body" object shows empty text rather than failing.
            Text(body?.optString("body") ?: "")
            // A "needs_attention" row shows its stored error text. Any other state, including a
            // missing one (optString gives ""), shows "Waiting to send".
            val state = if (row.optString("state") == "needs_attention") row.optString("error") else "Waiting to send"
            Text(state, style = MaterialTheme.typography.labelSmall)
            Row(horizontalArrangement = Arrangement.Start) {
                // The lambda is rebuilt only when one of these five keys changes. The state
                // holders are captured as objects, so the lambda sees their current values when
                // clicked.
                val retry = remember(scope, model, row, path, dest) {
                    { retryRow(scope, model, row, path, dest, loading, search, data, reports, offline, product, consent, storeMuted, error); Unit }
                }
                TextButton(onClick = retry) { Text("Retry") }
                // The click starts a coroutine in scope and returns at once; this path leaves
                // loading and error untouched.
                val sendNow = remember(scope, model, row) {
                    { scope.launch { sendRow(model, row) }; Unit }
                }
                TextButton(onClick = sendNow) { Text("Send now and clear") }
            }
        }
    }
}
