/*
 * Connects a business screen's controls to coroutine work and navigation. The launcher functions
 * start a coroutine in the caller's scope and pass their state holders to a suspend routine, which
 * can write progress, results and errors back into the Compose state the UI reads.
 * openBusinessChat switches the model's destination to a chat thread at once and asks the model to
 * refresh. The two composables are a send button gated on input length and a labelled dropdown
 * that reports the chosen option value through a callback.
 */
package tz.co.julio.replica

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal fun followButtonAction(scope: CoroutineScope, model: InboxModel, dest: BusinessDestination, busyState: MutableState<Boolean>, storeMutedState: MutableState<Boolean>, consentState: MutableState<Boolean>, preferencesState: MutableState<Boolean>, path: String, loadingState: MutableState<Boolean>, searchState: MutableState<String>, dataState: MutableState<JSONObject>, reportsState: MutableState<List<JSONObject>>, offlineState: MutableState<Boolean>, productState: MutableState<JSONObject?>, errorState: MutableState<String?>): Unit {
    // launch returns at once, so this function finishes before the preferences update does, and
    // the work stops if the scope is cancelled.
    scope.launch {
        updateBusinessPreferences(model, dest, busyState, storeMutedState, consentState, preferencesState, path, loadingState, searchState, dataState, reportsState, offlineState, productState, errorState)
    }
    return Unit
}

private fun openBusinessChat(model: InboxModel, checkout: MutableState<JSONObject?>, id: String): Unit {
    // The checkout is cleared before the destination changes, so it does not stay shown over the
    // newly opened thread.
    checkout.value = null
    model.businessDestination = BusinessDestination(thread = id)
    model.refreshSoon()
    return Unit
}

internal fun launchBusinessReport(scope: CoroutineScope, model: InboxModel, dest: BusinessDestination, reason: MutableState<String>, detail: MutableState<String>, reporting: MutableState<Boolean>, error: MutableState<String?>): Unit {
    // As with the preferences launcher, the report is submitted in the background and this call
    // does not wait for it.
    scope.launch {
        submitBusinessReport(model, dest, reason, detail, reporting, error)
    }
    return Unit
}

@Composable
internal fun SupportSendButton(scope: CoroutineScope, model: InboxModel, dest: BusinessDestination, supportBody: MutableState<String>, supportKind: MutableState<String>, support: MutableState<Boolean>, error: MutableState<String>): Unit {
    // Sending needs at least three characters once surrounding whitespace is dropped
    val enabled = supportBody.value.trim().length >= 3
    // The lambda is kept across recompositions and rebuilt only when scope, model or dest change.
    // The body is passed as a state holder rather than a snapshot of its text.
    val onClick: () -> Unit = remember(scope, model, dest) { { scope.launch { sendSupportRequest(model, dest, supportKind, supportBody, support, error) } } }
    TextButton(onClick = onClick, enabled = enabled) { Text(text = "Send") }
    return Unit
}

@Composable
internal fun BusinessChoice(label: String, value: String, options: List<Pair<String, String>>, select: (String) -> Unit): Unit {
    val expanded = remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        OutlinedButton(onClick = { expanded.value = true }, modifier = Modifier.fillMaxWidth()) {
            // Shows the label of the option whose value matches. For example, value b with options
            // (a, A) and (b, B) shows label: B, and a value that matches no option shows Choose.
            Text(text = "$label: ${options.firstOrNull { it.first == value }?.second ?: "Choose"}")
        }
        DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }, modifier = Modifier.heightIn(max = 350.dp)) {
            options.forEach { (optionValue, optionLabel) ->
                val onClick = remember(select, optionValue) {
                    {
                        select(optionValue)
                        // Closing after the callback means every pick dismisses the menu.
                        expanded.value = false
                    }
                }
                DropdownMenuItem(text = { Text(text = optionLabel) }, onClick = onClick)
            }
        }
    }
    return Unit
}
