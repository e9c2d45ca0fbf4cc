/*
 * Builds the rows of an assist sheet inside a lazy list. The rows are, in order: an optional
 * preview of the selected message, mode chips, a maths method picker, a prompt to enable Assist,
 * an empty-state hint, the exchange history, a progress row with cancel, error and
 * server-readiness notes, and a consent checkbox for server work. SparksAssistSheetItems appends
 * these rows to the caller's LazyListScope, so the order of its steps is the order on screen. It
 * reads and writes state holders the caller owns (busy, operation, variable, consent, error, job).
 * Each history entry goes through AssistExchangeItem, which shows strings as plain bubbles and
 * passes anything else to AssistResultCard.
 */
package tz.co.julio.replica

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.json.JSONObject

/**
 * A plain function, not a composable: it only registers items on scope2, and their content is
 * composed later inside each item lambda. Each block below adds its item only when its condition
 * holds at the time this runs.
 */
@OptIn(ExperimentalLayoutApi::class)
private fun SparksAssistSheetItems(
    selected: Boolean,
    mode: String,
    enabled: Boolean,
    exchanges: SnapshotStateList<Any>,
    sourceTooLong: Boolean,
    localPossible: Boolean,
    expandedSource: MutableState<Boolean>,
    initial: String,
    busy: MutableState<Boolean>,
    help: MutableState<Boolean>,
    operation: MutableState<String>,
    variable: MutableState<String>,
    consent: MutableState<Boolean>,
    error: MutableState<String?>,
    eligible: Boolean,
    scope: CoroutineScope,
    model: InboxModel,
    credential: String,
    owner: Int,
    onInsert: (String) -> Unit,
    onClose: () -> Unit,
    chat: String,
    job: MutableState<Job?>,
    checked: MutableState<Boolean>,
    health: MutableState<JSONObject>,
    scope2: androidx.compose.foundation.lazy.LazyListScope
) {
    if (selected) {
        // Tapping anywhere on the card flips expandedSource, which drives both the Hide/Show label
        // and the animated preview below.
        scope2.item {
            Surface(onClick = { expandedSource.value = !expandedSource.value }, shape = RoundedCornerShape(18.dp), color = MaterialTheme.colorScheme.surfaceContainerHigh) {
                Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Icon(PhIcons.Regular.anchorSimple, contentDescription = null, modifier = Modifier.size(18.dp))
                        Text("Selected message included", fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                        Text(if (expandedSource.value) "Hide" else "Show")
                    }
                    AnimatedVisibility(expandedSource.value) {
                        // The preview of the selected text stops at eight lines and ends in an
                        // ellipsis, so a long message cannot push the rest of the list away.
                        Text(initial, maxLines = 8, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }
    }
    scope2.item {
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // A chip counts as selected only when its value equals the mode passed in. Every chip
            // is disabled while busy is true.
            assistAvailableModes.forEach { (value, label) ->
                FilterChip(selected = mode == value, onClick = {}, label = { Text(label) }, enabled = !busy.value)
            }
        }
    }
    scope2.item {
        HorizontalDivider()
    }
    // The method picker exists only in maths mode. The operation and variable it edits are state
    // the caller also reads.
    if (mode == "math") scope2.item {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Maths method", Modifier.weight(1f), style = MaterialTheme.typography.labelLarge)
                // The icon's description names the example title for the current operation, and
                // tapping it only sets help to true.
                IconButton(onClick = { help.value = true }) { Icon(PhIcons.Regular.info, contentDescription = "How to enter ${assistExample(operation.value).title}") }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each pair maps an operation value to its chip label. Choosing one also resets
                // consent and clears any error, so consent given for one method does not carry
                // over to another.
                listOf("simplify" to "Calculate", "solve" to "Equation", "rref" to "Elimination", "determinant" to "Determinant", "laplace" to "Laplace", "inverse-laplace" to "Inverse Laplace").forEach { (value, label) ->
                    FilterChip(selected = operation.value == value, onClick = {
                        operation.value = value
                        // Laplace works from t, its inverse from s; the other methods start at x
                        variable.value = if (value == "inverse-laplace") "s" else if (value == "laplace") "t" else "x"
                        consent.value = false
                        error.value = null
                    }, label = { Text(label) }, enabled = !busy.value)
                }
            }
            // The variable row appears only for methods that take a variable. For example, picking
            // Laplace presets t, and the user can then switch to any of x, y, z, t or s. Other
            // methods keep the preset x with no way to change it here.
            if (operation.value in setOf("solve", "laplace", "inverse-laplace")) Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Variable", style = MaterialTheme.typography.labelMedium)
                listOf("x", "y", "z", "t", "s").forEach { value -> FilterChip(selected = variable.value == value, onClick = { variable.value = value }, label = { Text(value) }, enabled = !busy.value) }
            }
        }
    }
    // This card appears while Assist is off. Only eligible users get the button, which hands busy,
    // error and the credentials to enable.
    if (!enabled) scope2.item {
        Surface(shape = RoundedCornerShape(18.dp), color = MaterialTheme.colorScheme.secondaryContainer) {
            Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("A Sparks extra, right here in your chat", style = MaterialTheme.typography.titleSmall)
                Text(if (eligible) "Enable Assist here; no need to leave this conversation." else "Assist needs active Sparks access or a trial. It never purchases access automatically.", style = MaterialTheme.typography.bodySmall)
                if (eligible) Button(onClick = {
                    enable(scope, busy, model, credential, owner, error)
                }, enabled = !busy.value) { Text("Enable Assist here") }
            }
        }
    }
    // The empty-state hint needs both no exchanges and no request running, so it disappears as
    // soon as busy turns true.
    if (exchanges.isEmpty() && !busy.value) scope2.item { Column(Modifier.padding(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(when {
            mode == "reply" -> "Find the words that feel right."
            mode == "math" -> "Clear answers, with the working."
            else -> "Ask a question. Keep the conversation going."
        }, style = MaterialTheme.typography.titleMedium)
        // This hint depends on selected, not on mode, so both texts speak of maths whatever mode
        // is chosen.
        Text(if (selected) "Solve the maths in this selected message. No other messages are included." else "Enter a calculation, equation or matrix. Tap the info icon for each method’s example.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    } }

    // Items are addressed by position with no keys, and each entry is rendered with the shared job
    // and error state.
    scope2.items(exchanges.size) { index -> AssistExchangeItem(exchanges[index], model, onInsert, onClose, owner, credential, chat, job, error) }
    // While busy, a spinner row offers Cancel. Cancel stops the job held in job, and does nothing
    // if no job is held.
    if (busy.value) scope2.item { Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
        Text("Working on your request…", Modifier.weight(1f))
        TextButton(onClick = { job.value?.cancel() }) { Text("Cancel") }
    } }
    if (sourceTooLong) scope2.item { Text("The selected text is too long for this request.", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
    error.value?.let { value -> scope2.item { Text(value, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) } }
    // Shown only once checked is true. In non-maths modes it appears when health lacks a true
    // cloud flag. In maths mode it appears when health lacks a true advanced_math flag, except for
    // simplify, which never shows it. optBoolean treats a missing key as false, so a health object
    // of {} with operation solve shows the maths note.
    if (checked.value && ((mode != "math" && !health.value.optBoolean("cloud")) || (mode == "math" && operation.value != "simplify" && !health.value.optBoolean("advanced_math")))) scope2.item {
        Text(if (mode == "math") "Private maths needs server activation. Tap refresh after setup." else "AI chat needs the server API key and model configured.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
    // Only offered when the work cannot run locally, and locked while a request is busy.
    if (!localPossible) scope2.item {
        // Work that cannot run on the device needs explicit consent first
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = consent.value, onCheckedChange = { consent.value = it }, enabled = !busy.value)
            Text(if (mode == "math") "Allow this maths request to run on the server." else "Allow this request to run on the server.", style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Renders one history entry inside a lazy item, choosing its look from the runtime type of value.
 */
@Composable
private fun LazyItemScope.AssistExchangeItem(
    value: Any,
    model: InboxModel,
    onInsert: (String) -> Unit,
    onClose: () -> Unit,
    owner: Int,
    credential: String,
    chat: String,
    job: MutableState<Job?>,
    error: MutableState<String?>,
) {
    // A String entry becomes a full-width text bubble. Any other entry goes to AssistResultCard
    // with the model, the callbacks, the credentials and the shared job and error state.
    if (value is String) Surface(shape = RoundedCornerShape(18.dp), color = MaterialTheme.colorScheme.primaryContainer) {
        Text(value, Modifier.fillMaxWidth().padding(12.dp))
    } else AssistResultCard(value, model, onInsert, onClose, owner, credential, chat, job, error)
}
