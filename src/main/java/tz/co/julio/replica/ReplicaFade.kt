/*
 * Shows a bottom sheet where the user picks when a message disappears in the active conversation.
 * The chosen rule is turned into a JSON policy that is either handed straight to the change
 * callback or first saved on the server as the chat's default. Which rules are offered depends on
 * the premium extra, on whether the thread is direct, and on whether the running call belongs to
 * this conversation. Premium users also get presets, a local visual finish and server-stored
 * collections they can reuse, extend or delete. One shared busy flag disables the apply, save,
 * preset, extend and delete buttons while a request runs, and any failure is shown in a single
 * error line.
 */
package tz.co.julio.replica

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Maps a rule code to its label; "keep" and any unknown code fall through to "Keep normally".
 */
fun fadeLabel(rule: String): String = when (rule) {
    "action" -> "After a reaction or allowed download"
    "call" -> "After this call ends"
    "once" -> "Open once"
    "seen" -> "After seen \u00b7 10 seconds"
    "time" -> "At a time"
    "inactive" -> "After 30 minutes without messages"
    "reply" -> "After they reply"
    "meeting" -> "After this meeting ends"
    else -> "Keep normally"
}

@Composable
fun FadeSheet(state: InboxState, model: InboxModel, current: JSONObject?, change: (JSONObject?) -> Unit, dismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // With no active conversation the composable returns before drawing anything, so no sheet
    // appears.
    val conversationId = state.active ?: return
    val premium = state.extras.extraOn("replica-fade")
    val direct = state.thread?.optString("type") == "direct"
    // With no current policy the sheet starts at keep, with the Trace on and one hour (3600
    // seconds), which matches the "1 hour" chip.
    var rule by remember { mutableStateOf(current?.optString("rule") ?: "keep") }
    var trace by remember { mutableStateOf(current?.optBoolean("trace", true) ?: true) }
    var seconds by remember { mutableIntStateOf(current?.optInt("seconds", 3600) ?: 3600) }
    // The holders go to the delete helper, which updates them itself.
    val collectionsState = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var collections by collectionsState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    var visual by remember { mutableStateOf(model.app.session.fadeVisual) }
    var showPreview by remember { mutableStateOf(false) }
    val callState by model.app.calls.state.collectAsState()
    // Holds the call's room id only when the active conversation is the one in the call, and null
    // otherwise; it gates the call and meeting rules and becomes their room_id.
    val sameCall = callState.roomId?.takeIf { state.active == model.app.activeCallConversation }

    // Loads collections again whenever the conversation or the premium state changes; when offline
    // or not premium the list stays empty. A cancellation is rethrown, so leaving the sheet stops
    // the load without showing an error.
    LaunchedEffect(conversationId, premium) {
        if (premium && !state.offline) try {
            collections = model.api.call("conversations/$conversationId/fade/collections").optJSONArray("collections")?.objects().orEmpty()
        } catch (e: CancellationException) { throw e } catch (e: Exception) { error = userMessage(e) }
    }

    // Builds the policy from the current choices: keep sends only the rule, other rules add trace,
    // time adds seconds, and call or meeting add room_id. Example: time with 86400 and trace on
    // gives {"rule":"time","trace":true,"seconds":86400}.
    fun policy() = if (rule == "keep") json("rule" to "keep") else json("rule" to rule, "trace" to trace).apply {
        when (rule) {
            "time" -> put("seconds", seconds)
            "call", "meeting" -> put("room_id", sameCall)
        }
    }

    // The sheet cannot be dismissed while a request is in progress.
    StableBottomSheet(onDismiss = { if (!busy) dismiss() }) {
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).imePadding().padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(copyText("Message lifespan"), style = MaterialTheme.typography.headlineSmall)
            Text(copyText("Choose when this message disappears. Screenshots, saved copies and reports cannot be erased by Fade."), style = MaterialTheme.typography.bodySmall)
            // Options are ordered keep, the direct-only seen and reply, time, then the premium
            // rules. Example: a premium group chat with no matching call lists keep, time,
            // inactive, action.
            val rules = listOf("keep") +
                (if (direct) listOf("seen", "reply") else emptyList()) +
                listOf("time") +
                if (premium) listOf("inactive", "action") + (if (direct) listOf("once") else emptyList()) + (if (sameCall != null) listOf("call", "meeting") else emptyList()) else emptyList()
            rules.forEach { option ->
                ListItem(headlineContent = { Text(copyText(fadeLabel(option))) },
                    leadingContent = { Icon(if (option == "keep") PhIcons.Default.AllInclusive else PhIcons.Default.Timelapse, null) },
                    trailingContent = { RadioButton(selected = rule == option, onClick = { rule = option }) })
            }
            // The chosen duration stays in seconds after switching rules, but policy() sends it
            // only for the time rule.
            if (rule == "time") FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf(600 to "10 min", 3600 to "1 hour", 86400 to "24 hours", 604800 to "7 days").forEach { (value, label) ->
                    FilterChip(selected = seconds == value, onClick = { seconds = value }, label = { Text(copyText(label)) })
                }
            }
            // The Trace toggle is hidden for keep because policy() sends no trace for that rule.
            if (rule != "keep") ToggleRow(label = "Keep a content-free Trace", checked = trace, onChecked = { trace = it })
            if (rule == "once") Text(copyText("Private text or one photo up to 5 MB. Open once lasts at most one minute and is not saved for offline use."), style = MaterialTheme.typography.bodySmall)
            // Closes the sheet before navigating, so the upsell destination opens without the
            // sheet on top.
            if (!premium) TextButton(onClick = {
                dismiss()
                model.openExtraDestination("Sparks")
            }) { Text(copyText("Unlock more Fade rules — Sparks")) }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // Applies the policy only through the callback, with no server call.
            Button(onClick = {
                change(policy())
                dismiss()
            }, Modifier.fillMaxWidth(), !busy) { Text(copyText("Apply policy")) }
            // Not offered for once. The request runs in a coroutine; busy is cleared after either
            // success or failure, and the sheet stays open on failure so the error can be read.
            if (rule != "once") OutlinedButton(onClick = {
                busy = true
                val sent = policy()
                scope.launch {
                    runCatching {
                        model.api.call("conversations/$conversationId/fade/policy", "PUT", sent)
                    }.onSuccess {
                        // Reuses the object that was sent, so the caller gets the stored default.
                        change(sent)
                        dismiss()
                    }.onFailure { error = userMessage(it) }
                    busy = false
                }
            }, Modifier.fillMaxWidth(), !busy) { Text(copyText("Save as this chat's default")) }
            if (premium) {
                HorizontalDivider()
                Text(copyText("Fade collections"), style = MaterialTheme.typography.titleMedium)
                Text("Ready-made collections share one expiry across your temporary messages. Choose a finish separately; it never changes deletion timing.", style = MaterialTheme.typography.bodySmall)
                // A finish choice is written to the session as soon as it is tapped, separately
                // from any policy, and is never sent with one.
                Text("Fade finish · on this phone", style = MaterialTheme.typography.titleSmall)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf("soft" to "Soft fade", "starlight" to "Starlight", "orbit" to "Orbit dots").forEach { (value, label) ->
                        FilterChip(selected = visual == value, onClick = { visual = value; model.app.session.fadeVisual = value }, label = { Text(label) })
                    }
                }
                TextButton(onClick = { showPreview = true }) { Text("Preview finish") }
                // Each preset runs through applyFadePreset, and these buttons are also disabled
                // while offline.
                fadeCollectionPresets.forEach { preset ->
                    OutlinedCard(Modifier.fillMaxWidth()) {
                        Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(preset.title, style = MaterialTheme.typography.titleSmall)
                                Text(preset.description, style = MaterialTheme.typography.bodySmall)
                            }
                            TextButton(onClick = {
                                busy = true
                                scope.launch {
                                    // A true result clears any earlier error; a false result means
                                    // the preset could not be applied here.
                                    if (applyFadePreset(preset, model, conversationId, trace, change, dismiss)) error = null
                                    else error = "This preset needs a message selected in the open chat."
                                    busy = false
                                }
                            }, enabled = !busy && !state.offline) { Text(copyText("Apply")) }
                        }
                    }
                }
                if (collections.isNotEmpty()) Text("Your active collections", style = MaterialTheme.typography.titleSmall)
                collections.forEach { collection ->
                    Row(verticalAlignment = Alignment.Top) {
                        // Reuses a saved collection: its policy gets the collection id added
                        // before it goes to the callback. A missing policy parses as "{}", giving
                        // just {"collection": id}; text that does not parse gives null, so change
                        // receives null.
                        TextButton(onClick = {
                            // The stored policy may be an object or its JSON text.
                            val raw = collection.opt("policy")
                            val value = raw as? JSONObject ?: runCatching { JSONObject(raw?.toString() ?: "{}") }.getOrNull()
                            change(value?.put("collection", collection.optString("id")))
                            dismiss()
                        }, Modifier.weight(1f)) { Text(collection.optString("name")) }
                        TextButton(onClick = {
                            busy = true
                            scope.launch {
                                runCatching {
                                    // Collections whose scope is "last" are extended with
                                    // last_custom and all others with all_collection. A collection
                                    // that lacks a default extension falls back to 1800 seconds
                                    // (30 minutes). On success only busy is cleared.
                                    model.api.call("conversations/$conversationId/fade/extensions", "POST", JSONObject().put("rule", if (collection.optString("scope") == "last") "last_custom" else "all_collection").put("collection", collection.optString("id")).put("seconds", collection.optInt("default_extension_seconds", 1800)))
                                }.onFailure { error = userMessage(it) }
                                busy = false
                            }
                        }, enabled = !busy) { Text(copyText("Extend fixed")) }
                        // busy is raised here but not cleared in this scope; clearing it is left
                        // to deleteFadeCollection.
                        TextButton(onClick = {
                            busy = true
                            scope.launch { deleteFadeCollection(model, conversationId, collection, collectionsState, errorState, busyState) }
                        }, enabled = !busy) { Text(copyText("Delete")) }
                    }
                }
            }
            // Keeps the last controls above the system navigation bar.
            Spacer(Modifier.navigationBarsPadding())
        }
    }
    // The preview is drawn outside the sheet, and its callback clears the flag so it shows only
    // once per tap.
    if (showPreview) FadeFinishEffect(visual) { showPreview = false }
}
