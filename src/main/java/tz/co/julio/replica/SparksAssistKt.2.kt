/*
 * Builds the body of a bottom sheet for Ciao Assist: a header row with refresh and close buttons,
 * a weighted scrolling list filled by sparksAssistSheetItems, an optional question field, an ask
 * button and a footer note. All state is owned by the caller and passed in as MutableState holders
 * plus the exchanges list. The composable reads those holders to decide what is shown and enabled,
 * and hands the same holders to checkSparksAssistAccess, closeSparksAssistSheet,
 * sparksAssistSheetItems and askSparksAssist, which update them. Because the values are read
 * during composition, any write to them recomposes the sheet.
 */
package tz.co.julio.replica

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlin.text.take

@Composable
fun ColumnScope.SparksAssistSheetBody(
    list: LazyListState,
    selected: Boolean,
    initial: String,
    mode: String,
    enabled: Boolean,
    eligible: Boolean,
    scope: CoroutineScope,
    model: InboxModel,
    onInsert: (String) -> Unit,
    dismiss: () -> Unit,
    sourceTooLong: Boolean,
    localPossible: Boolean,
    keyboardOpen: Boolean,
    message: Int?,
    credential: String,
    healthState: MutableState<SparksAssistHealth?>,
    accessState: MutableState<Boolean?>,
    checkedState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>,
    jobState: MutableState<Job?>,
    exchanges: SnapshotStateList<SparksAssistExchange>,
    expandedSourceState: MutableState<Int?>,
    helpState: MutableState<Boolean>,
    operationState: MutableState<String?>,
    variableState: MutableState<String?>,
    consentState: MutableState<Boolean>,
    owner: Int,
    chat: String,
    questionState: MutableState<String>,
    pendingState: MutableState<SparksAssistPending?>,
) {
    // fillMaxHeight(0.9f) caps the sheet at 90% of the available height. imePadding shrinks it
    // when the keyboard opens, so the weighted list loses space before the field and button do.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight(0.9f)
            .navigationBarsPadding()
            .imePadding()
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Surface(shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.primaryContainer) {
                Icon(sparksAssistSheetIcon(), contentDescription = null, modifier = Modifier.padding(9.dp).size(15.dp))
            }
            Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
                Text("Ciao Assist", style = MaterialTheme.typography.titleLarge)
                Text(
                    "Only what you choose to share",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // Keyed on scope, model and credential, so the button keeps the same onClick across
            // recompositions until one of those three changes.
            val refresh = remember(scope, model, credential) {
                { checkSparksAssistAccess(scope, model, credential, healthState, accessState, checkedState, errorState) }
            }
            // Refresh is blocked while busyState is true, so an access check cannot be started
            // while a request is in flight.
            IconButton(onClick = refresh, enabled = !busyState.value) {
                Icon(sparksAssistSheetRefreshIcon(), contentDescription = null)
            }
            // The job holder goes to closeSparksAssistSheet along with dismiss, so closing acts on
            // whatever Job is current when the button is tapped.
            val close = remember(dismiss) {
                { closeSparksAssistSheet(dismiss, jobState) }
            }
            IconButton(onClick = close) {
                Icon(sparksAssistSheetCloseIcon(), contentDescription = null)
            }
        }
        // weight(1f) gives the list all height left over after the header, field, button and
        // footer.
        LazyColumn(
            modifier = Modifier.weight(1f),
            state = list,
            verticalArrangement = Arrangement.spacedBy(12.dp),
            contentPadding = PaddingValues(vertical = 6.dp)
        ) {
            sparksAssistSheetItems(
                selected,
                mode,
                enabled,
                exchanges,
                sourceTooLong,
                localPossible,
                expandedSourceState,
                initial,
                busyState,
                helpState,
                operationState,
                variableState,
                consentState,
                errorState,
                eligible,
                scope,
                model,
                credential,
                owner,
                onInsert,
                dismiss,
                chat,
                jobState,
                checkedState,
                healthState
            )
        }
        // The field is hidden only for a selected source in math mode, where the problem comes
        // from initial instead. Each edit keeps at most 2000 characters, so a 2500-character paste
        // keeps the first 2000. Each edit also clears consent and any error, so consent must be
        // given again for the new text.
        if (!selected || mode != "math") OutlinedTextField(
            value = questionState.value,
            onValueChange = { questionState.value = it.take(2000); consentState.value = false; errorState.value = null },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busyState.value,
            label = { Text(if (mode == "math") "Problem or augmented matrix" else if (exchanges.isEmpty()) "What would you like to ask?" else "Ask a follow-up") },
            maxLines = if (keyboardOpen) 1 else 4
        )
        // Trimmed so that a question of only spaces counts as blank and cannot enable the button.
        val question = questionState.value.trim()
        // Asking needs enabled, not busy, and a source that is not too long. It also needs
        // non-blank input, meaning initial for a selected math source and the typed question
        // otherwise. Finally, it needs either local handling or explicit consent. For example,
        // with selected true, mode "math", initial "2x=4", localPossible false and no consent,
        // canAsk stays false until consent is set.
        val canAsk = enabled && !busyState.value && !sourceTooLong &&
            (if (selected && mode == "math") initial.isNotBlank() else question.isNotBlank()) &&
            (localPossible || consentState.value)
        // The keys cover the plain values passed to askSparksAssist. The state holders are read
        // through their values when the lambda runs.
        val ask = remember(enabled, model, sourceTooLong, mode, selected, initial, scope, message, owner, credential, chat) {
            {
                askSparksAssist(
                    enabled,
                    sourceTooLong,
                    mode,
                    selected,
                    initial,
                    scope,
                    busyState,
                    model,
                    owner,
                    credential,
                    questionState,
                    operationState,
                    consentState,
                    errorState,
                    pendingState,
                    message,
                    chat,
                    exchanges,
                    variableState,
                    jobState
                )
            }
        }
        Button(
            onClick = ask,
            enabled = canAsk,
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
        ) {
            // Math mode gets the grid icon and the "Solve privately" label. Every other mode gets
            // the send icon and "Ask Assist".
            Icon(if (mode == "math") PhIcons.Regular.GridView else PhIcons.Regular.PaperPlaneTilt, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Text(if (mode == "math") "Solve privately" else "Ask Assist")
        }
        // The footer is dropped while the keyboard is open, leaving more height for the list.
        if (!keyboardOpen) Text(
            "Private result · never sent automatically. Check results and domain restrictions.",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(bottom = 12.dp)
        )
    }
}
