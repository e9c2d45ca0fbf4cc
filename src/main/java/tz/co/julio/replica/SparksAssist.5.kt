/*
 * Helpers for an assist sheet: small setters and readers on shared MutableState holders, a handler
 * that resets the form when an example is picked, an answer card with a per-result working flag, a
 * collapsible label for the selected message, and a consent checkbox row. The holders are owned by
 * the caller and passed in, so every write here is seen by all composables reading the same
 * holder. Reads go through the sheet's lambda helpers inside composables, so a change recomposes
 * that part of the screen.
 */
package tz.co.julio.replica

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Members used here but declared elsewhere in this file:
//   private fun sparksAssistSheetLambda6(operationDelegate: MutableState<String>, s: String)
//   private fun sparksAssistSheetLambda9(variableDelegate: MutableState<String>, s: String)
//   private fun sparksAssistSheetLambda14(consentDelegate: MutableState<Boolean>): Boolean
//   private fun sparksAssistSheetLambda15(consentDelegate: MutableState<Boolean>, z: Boolean)
//   private fun sparksAssistSheetLambda17(busyDelegate: MutableState<Boolean>): Boolean
//   internal fun sparksAssistSheetLambda30(errorDelegate: MutableState<String>, s: String?)
//   private fun sparksAssistSheetLambda35(expandedSourceDelegate: MutableState<Boolean>): Boolean
//   private fun assistAnswerCardLambda3(result: JSONObject, workingDelegate: MutableState<Boolean>, math: Boolean, answer: String, copy: () -> Unit, insert: () -> Unit)

private fun assistAnswerCardLambda2(workingDelegate: MutableState<Boolean>, z: Boolean) {
    // Writes the working flag. Because it is a MutableState write, any composable that read the
    // flag recomposes.
    workingDelegate.value = z
}

private fun assistAnswerCardLambda1(workingDelegate: MutableState<Boolean>): Boolean {
    return workingDelegate.value
}

/**
 * The order is operation, then variable, then consent, then error. Consent is set to false, so a
 * tick given for the previous example does not carry over to the new one.
 */
private fun ExampleSelected(
    key: String,
    operation: MutableState<String>,
    variable: MutableState<String>,
    consent: MutableState<Boolean>,
    error: MutableState<String>
) {
    sparksAssistSheetLambda6(operation, key)
    // The default variable comes from the example looked up by the same key that was just stored
    // as the operation.
    sparksAssistSheetLambda9(variable, assistExample(key).variable)
    sparksAssistSheetLambda15(consent, false)
    // Passes null to the error setter, which takes a nullable String.
    sparksAssistSheetLambda30(error, null)
}

private fun VariableChanged(value: String, variable: MutableState<String>) {
    sparksAssistSheetLambda9(variable, value)
}

@Composable
internal fun AssistAnswerCard(result: JSONObject, math: Boolean, copy: () -> Unit, insert: () -> Unit) {
    // Keyed on result, so each new result gets a fresh flag that starts at false. A working state
    // from an earlier answer is not kept.
    val working = remember(result) { mutableStateOf(false) }
    // Recomputed from result on every recomposition of the card.
    val answer = assistAnswer(result)
    Surface(
        shape = RoundedCornerShape(22.dp),
        color = MaterialTheme.colorScheme.surfaceContainerLow,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    ) {
        assistAnswerCardLambda3(result, working, math, answer, copy, insert)
    }
}

@Composable
private fun SelectedMessageLabel(initial: String, expandedSource: MutableState<Boolean>) {
    Column(
        Modifier.fillMaxWidth().padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The flag is read inside the Column, so toggling it recomposes both the label and the
        // message text.
        val sourceExpanded = sparksAssistSheetLambda35(expandedSource)
        Text(
            "Selected message · tap to ${if (sourceExpanded) "collapse" else "expand"}",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.primary
        )
        // Shows up to 2 lines when collapsed and 8 when expanded, with an ellipsis after that.
        Text(
            initial,
            maxLines = if (sourceExpanded) 8 else 2,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

@Composable
private fun LazyItemScope.ConsentRow(mode: String, consent: MutableState<Boolean>, busy: MutableState<Boolean>) {
    Row(
        Modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        val checked = sparksAssistSheetLambda14(consent)
        // Remembered with no keys, so the lambda keeps the consent holder from the first
        // composition. A different holder passed in later would not be written.
        val onChange = remember { { value: Boolean -> sparksAssistSheetLambda15(consent, value) } }
        Checkbox(
            checked = checked,
            onCheckedChange = onChange,
            enabled = !sparksAssistSheetLambda17(busy)
        )
        // Mode "math" and mode "sources" each get their own wording. Any other mode, for example
        // "chat", falls through to the last string.
        Text(
            if (mode == "math") "Allow this problem on Ciao’s private maths server" else if (mode == "sources") "Allow selected text and recent Assist exchanges to OpenAI, including web-search queries" else "Allow selected text and this sheet’s recent exchanges to OpenAI when I tap Ask",
            Modifier.weight(1f),
            style = MaterialTheme.typography.bodySmall
        )
    }
}
