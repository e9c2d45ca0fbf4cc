/*
 * Shows a dialog that translates one message of the active conversation. Available languages are
 * fetched once when the dialog opens, and the first one becomes the default target. Translate
 * posts the message id and the chosen target to the server. The result is shown and can be
 * inserted into the draft. The busy, error and result states are shared between the loading
 * effect, the Translate button and the dialog body, and they control which controls are enabled.
 */
package tz.co.julio.replica

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Trims the translation and appends it on a new line after a non-blank draft. For example, draft
 * "Hi" and translation " Jambo " give "Hi\nJambo", which is 8 characters. It returns null when the
 * trimmed translation is empty or when the combined text is longer than 8000 characters.
 */
internal fun translatedDraft(draft: String, translation: String): String? {
    val text = translation.trim()
    if (text.isEmpty()) return null
    val next = if (draft.isBlank()) text else "${draft}\n${text}"
    return if (next.length <= 8000) next else null
}

@Composable
fun MessageTranslation(message: JSONObject, model: InboxModel, onInsert: (String) -> Unit = {}, dismiss: () -> Unit) {
    var languages by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var target by remember { mutableStateOf("") }
    var result by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Starts true, so Translate and the language menu stay disabled until the language fetch below
    // finishes.
    var busy by remember { mutableStateOf(true) }
    var menu by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val state by model.state.collectAsState()
    val conversationId = remember { state.active }

    // Runs once, when the dialog enters composition. An empty list leaves the target blank, which
    // keeps Translate disabled, and shows a not-ready message.
    LaunchedEffect(Unit) {
        try {
            val payload = model.api.call("translation/languages")
            languages = payload.optJSONArray("languages")?.objects().orEmpty()
            target = languages.firstOrNull()?.optString("code").orEmpty()
            if (languages.isEmpty()) error = "Local translation is not ready yet."
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = userMessage(e)
        } finally {
            busy = false
        }
    }

    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    scope.launch {
                        // Setting busy disables Translate and the language menu while the request
                        // runs, so a second request can't overlap the first.
                        busy = true
                        try {
                            val payload = model.api.call(
                                "conversations/$conversationId/messages/${message.getInt("id")}/translate",
                                "POST",
                                json("source" to "auto", "target" to target, "consent" to true)
                            )
                            // getString throws if the key is missing, and the generic catch then
                            // shows that as an error. A successful call clears any earlier error.
                            result = payload.getString("translatedText")
                            error = null
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            error = userMessage(e)
                        } finally {
                            busy = false
                        }
                    }
                },
                enabled = !busy && target.isNotBlank()
            ) { Text("Translate") }
        },
        dismissButton = { TextButton(onClick = dismiss) { Text("Cancel") } },
        icon = { Icon(Icons.Default.Info, contentDescription = null) },
        title = { Text("Translate") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(
                    copyText("Process this text privately on Ciao’s server. The original stays unchanged."),
                    style = MaterialTheme.typography.bodySmall
                )
                Box {
                    OutlinedButton(
                        onClick = { menu = true },
                        enabled = !busy && languages.isNotEmpty()
                    ) {
                        // Shows the name of the language whose code matches the target, or the
                        // label "Language" when nothing matches.
                        Text(languages.firstOrNull { it.optString("code") == target }?.optString("name") ?: "Language")
                    }
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        // Picking a language also clears the previous result, so a translation in
                        // the old language can't be inserted under the new choice.
                        languages.forEach { language ->
                            DropdownMenuItem(
                                text = { Text(language.optString("name")) },
                                onClick = {
                                    target = language.optString("code")
                                    result = null
                                    menu = false
                                }
                            )
                        }
                    }
                }
                if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                result?.let {
                    Text(it)
                    if (extraOn(state.extras, "translation")) {
                        // Insert is enabled only when nothing is loading, the conversation is
                        // still the one the dialog opened for, and the thread reports can_send as
                        // true. A null thread or a missing flag both count as false.
                        val freshThread = !busy &&
                            conversationId == state.active &&
                            state.thread?.optBoolean("can_send") == true
                        // Hands the raw translated text to onInsert and then closes the dialog.
                        // Results longer than 8000 characters leave the button disabled.
                        OutlinedButton(
                            onClick = {
                                onInsert(it)
                                dismiss()
                            },
                            enabled = freshThread && it.length <= 8000,
                            modifier = Modifier.fillMaxWidth()
                        ) { Text("Insert into message") }
                    }
                    // This notice appears whenever a result exists, whether or not the insert
                    // button is shown.
                    Text(
                        "Sparks · Review or edit the translation before sending. Your original message stays unchanged.",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    )
}
