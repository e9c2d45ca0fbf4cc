/*
 * Shows a bottom sheet where the user types decisions and actions from a room call and posts them
 * to that room's highlights endpoint. Local state holds both fields, a consent toggle, a busy flag
 * and the last error. The save button works only while consent is on and no request is running.
 * Success closes the sheet and shows a notice; failure keeps it open with a readable message.
 */
package tz.co.julio.replica

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONArray
import java.util.concurrent.CancellationException

@Composable
fun CallRecapSheet(model: InboxModel, room: String?, dismiss: () -> Unit) {
    // With no room the composable emits nothing and returns early.
    val target = room ?: return
    var decisions by remember { mutableStateOf("") }
    var actions by remember { mutableStateOf("") }
    var consent by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // The lambda reads busy at the moment it is called, so taps outside or swipes cannot close the
    // sheet while a save is running.
    val requestDismiss = remember(dismiss) { { if (!busy) dismiss() } }
    StableBottomSheet(requestDismiss) {
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).imePadding().navigationBarsPadding().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(copyText("Your call recap"), style = MaterialTheme.typography.titleLarge)
            Text(copyText("Save confirmed room decisions and actions with your own notes. No microphone recording or AI processing."), style = MaterialTheme.typography.bodySmall)
            // Each edit is cut to 3,000 characters, so pasting 3,500 keeps the first 3,000.
            OutlinedTextField(decisions, { decisions = it.take(3_000) }, modifier = Modifier.fillMaxWidth(), label = { Text(copyText("Decisions")) })
            OutlinedTextField(actions, { actions = it.take(3_000) }, modifier = Modifier.fillMaxWidth(), label = { Text(copyText("Actions")) })
            ToggleRow("Save privately to my account", consent) { consent = it }
            if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button(
                onClick = {
                    busy = true
                    scope.launch {
                        // Cancellation is rethrown so that a cancelled scope stops the coroutine
                        // instead of showing it as an error.
                        try {
                            // Each line becomes one entry after trimming, and blank lines are
                            // dropped, so "a\n\n b " sends ["a","b"].
                            model.api.call("rooms/$target/highlights", "POST", payload = json(
                                "consent" to true,
                                "key_points" to JSONArray(decisions.lines().map(String::trim).filter(String::isNotBlank)),
                                "next_actions" to JSONArray(actions.lines().map(String::trim).filter(String::isNotBlank)),
                            ))
                            // This calls dismiss directly, because requestDismiss would ignore the
                            // call while busy is still true.
                            dismiss()
                            model.notice("Recap saved in Sparks → Meeting recaps.")
                        } catch (t: CancellationException) { throw t }
                        catch (t: Exception) { error = userMessage(t) }
                        finally { busy = false }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = consent && !busy,
            ) { Text(copyText("Save recap")) }
        }
    }
}
