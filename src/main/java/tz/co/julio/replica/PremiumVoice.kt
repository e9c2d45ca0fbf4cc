/*
 * Two bottom sheets for voice messages: one shows a message's transcripts and can ask the server
 * to make one, the other searches transcripts and pages back through older matches. Both keep
 * their state in remembered Compose MutableState values and send requests through model.api.call
 * on a composition-scoped coroutine scope. A busy flag blocks overlapping requests. An error
 * string is set through userMessage on failure and cleared after a request succeeds.
 */
package tz.co.julio.replica

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import java.net.URLEncoder
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONObject

@Composable
fun VoiceTranscriptSheet(model: InboxModel, message: JSONObject, dismiss: () -> Unit) {
    // Returns before any state is remembered when no conversation is active, so the sheet draws
    // nothing at all.
    val conversation = model.state.value.active ?: return
    val scope = rememberCoroutineScope()
    val consent = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val items = remember { mutableStateOf(emptyList<JSONObject>()) }
    val error = remember { mutableStateOf<String?>(null) }
    // A missing message id reads as 0 through optInt. For conversation 7 and message 42 this gives
    // "conversations/7/messages/42/transcript", which serves both the status GET and the
    // "/process" POST below.
    val path = "conversations/$conversation/messages/${message.optInt("id")}/transcript"
    val serverReady = remember { mutableStateOf(false) }
    val serverChecked = remember { mutableStateOf(false) }
    // The Unit key runs this once while the sheet stays composed. Items load before the feature
    // check, so if loading them throws, serverChecked stays false and neither the consent controls
    // nor the administrator notice appear.
    LaunchedEffect(Unit) { scope.runTranscriptTask(busy, error) {
        items.updateFrom(model, path)
        serverReady.value = model.api.call("transcription/feature").optBoolean("ready")
        serverChecked.value = true
    } }
    // Poll while any transcript is still pending; stop on the first failure.
    LaunchedEffect(items.value.any { it.optString("status") == "pending" }) {
        while (items.value.any { it.optString("status") == "pending" }) {
            delay(3000)
            // Cancellation is rethrown so that leaving the sheet or a key change stops polling
            // without showing an error. Any other failure shows its message and ends polling until
            // the pending state flips again. This loop does not use the busy flag.
            try { items.updateFrom(model, path) } catch (problem: CancellationException) { throw problem } catch (problem: Exception) { error.value = userMessage(problem); return@LaunchedEffect }
        }
    }
    StableBottomSheet(dismiss) { Column(Modifier.fillMaxWidth().heightIn(max = 600.dp).verticalScroll(rememberScrollState()).navigationBarsPadding().padding(24.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text(copyText("Voice transcript"), style = MaterialTheme.typography.titleLarge)
        Text(copyText("Processed privately on Ciao’s server. Only you can see your transcript. Accuracy may vary."), style = MaterialTheme.typography.bodySmall)
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Any status other than "ready" or "pending", including a missing one, is shown as a
        // failure.
        items.value.forEach { item -> when (item.optString("status")) {
            "ready" -> SelectionContainer { Text(item.optString("text")) }
            "pending" -> Row(verticalAlignment = Alignment.CenterVertically) { CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp); Text(copyText("Processing locally…"), Modifier.padding(start = 12.dp)) }
            else -> Text(copyText("Processing could not finish. Your audio is unchanged."))
        } }
        if (serverReady.value) {
            // Processing is offered only when no transcript exists yet or at least one has failed.
            if (items.value.isEmpty() || items.value.any { it.optString("status") == "failed" }) {
                ToggleRow("Allow private processing on Ciao’s server", consent.value, { consent.value = it })
                // Only resources whose mime type starts with "audio/" and that are marked
                // download_ready get a button. A message with no resources array gets none.
                val audio = message.optJSONArray("resources")?.objects()?.filter { it.optString("mime_type").startsWith("audio/") && it.optBoolean("download_ready") }
                // The POST's items replace the list. If any come back pending, the polling
                // effect's key flips to true and polling starts.
                audio?.forEach { file -> Button(onClick = { scope.runTranscriptTask(busy, error) { items.value = model.api.call("$path/process", "POST", JSONObject().put("resource_id", file.opt("id"))).optJSONArray("items")?.objects() ?: emptyList() } }, Modifier.fillMaxWidth(), enabled = consent.value && !busy.value) { Text(copyText("Transcribe on Ciao’s server")) } }
            }
        }
        // Shown only once the feature check has finished and reported the server not ready.
        if (serverChecked.value && !serverReady.value) Text("Your phone is ready. The Ciao administrator must enable the server speech model and its worker.", style = MaterialTheme.typography.bodySmall)
    } }
}

/**
 * A response without an "items" array empties the list rather than failing. Network exceptions
 * reach the caller.
 */
private suspend fun MutableState<List<JSONObject>>.updateFrom(model: InboxModel, path: String) { value = model.api.call(path).optJSONArray("items")?.objects() ?: emptyList() }
/**
 * A call made while busy is dropped, not queued. The error is cleared only after the block
 * finishes, and busy is reset in finally, even on cancellation.
 */
private fun CoroutineScope.runTranscriptTask(busy: MutableState<Boolean>, error: MutableState<String?>, block: suspend () -> Unit) { if (busy.value) return; launch { try { busy.value = true; block(); error.value = null } catch (problem: CancellationException) { throw problem } catch (problem: Exception) { error.value = userMessage(problem) } finally { busy.value = false } } }

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VoiceSearchSheet(model: InboxModel, dismiss: () -> Unit) {
    val query = remember { mutableStateOf("") }
    val rows = remember { mutableStateOf(emptyList<JSONObject>()) }
    val before = remember { mutableStateOf<Int?>(null) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // With older false, the results are replaced and no cursor is sent. With older true, the next
    // page is appended, using the cursor from the last response.
    fun search(older: Boolean) {
        // Queries under two characters after trimming are ignored, matching the enabled rule on
        // the Go button.
        if (busy.value || query.value.trim().length < 2) return
        // The trimmed query is URL-encoded, so "hi there" is sent as "hi+there". The before
        // parameter is added only when loading older results and a cursor exists.
        scope.launch { try { busy.value = true; val data = model.api.call("sparks/voice-search?query=${URLEncoder.encode(query.value.trim(), "UTF-8")}${if (older && before.value != null) "&before=${before.value}" else ""}")
            // A before of 0 or a missing before becomes null, which hides the "Load older results"
            // button.
            rows.value = (if (older) rows.value else emptyList()) + (data.optJSONArray("messages")?.objects() ?: emptyList()); before.value = data.optInt("before").takeIf { it > 0 }; error.value = null
        } catch (problem: CancellationException) { throw problem } catch (problem: Exception) { error.value = userMessage(problem) } finally { busy.value = false } }
    }
    // Passing true skips the partially expanded state, so the sheet opens fully expanded.
    StableBottomSheet(dismiss, sheetState = rememberModalBottomSheetState(true)) {
        LazyColumn(Modifier.fillMaxHeight(.85f).imePadding().navigationBarsPadding(), contentPadding = PaddingValues(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { Text(copyText("Voice search"), style = MaterialTheme.typography.titleLarge) }
        // Typed input is cut to 128 characters. Searching also only happens from this button or
        // the older-results button, never on each keystroke.
        item { OutlinedTextField(query.value, { query.value = it.take(128) }, Modifier.fillMaxWidth(), label = { Text(copyText("Search on this phone")) }, trailingIcon = { IconButton({ search(false) }, enabled = !busy.value && query.value.trim().length >= 2) { Text(copyText("Go")) } }) }
        if (busy.value) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
        error.value?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
        // Rows are clickable only when can_engage is true. A click builds a small message object
        // from the row's group, message and source ids, opens it through the model and closes the
        // sheet. For pending rows the score is shown as "Processing… N%". A stale_engagement row
        // gets its score line in the secondary color.
        items(rows.value, key = { it.optInt("transcript_id") }) { item -> Card(elevation = CardDefaults.cardElevation(0.dp), colors = CardDefaults.cardColors(MaterialTheme.colorScheme.surface), shape = RoundedCornerShape(22.dp)) { Column(Modifier.fillMaxWidth().clickable(enabled = item.optBoolean("can_engage")) { model.openSparkTranscript(JSONObject().put("group_id", item.optInt("group_id")).put("id", item.optInt("message_id")).put("_parent_message_id", item.optInt("source_id")), item.optInt("message_id"), item.optInt("group_id")); dismiss() }.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) { Text(item.optString("display_name"), fontWeight = FontWeight.SemiBold); Text(item.optString("text").take(180), style = MaterialTheme.typography.bodyMedium, color = if (item.optString("status") == "pending") MaterialTheme.colorScheme.onSurfaceVariant else Color.Unspecified); Text(if (item.optString("status") == "pending") "Processing… ${item.optInt("score")}%" else "Match ${item.optInt("score")}%", style = MaterialTheme.typography.labelMedium, color = if (item.optBoolean("stale_engagement")) MaterialTheme.colorScheme.secondary else Color.Unspecified); Text(if (item.optBoolean("can_engage")) "Opens Spark reply" else "Unavailable", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant) } } }
        // Present only while the last response returned a positive before cursor.
        if (before.value != null) item { TextButton(onClick = { search(true) }, enabled = !busy.value) { Text(copyText("Load older results")) } }
        // Shown whenever there are no rows and no request is running, both before the first search
        // and after one that matched nothing.
        if (rows.value.isEmpty() && !busy.value) item { Text(copyText("Search uses transcripts already processed on this phone."), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(top = 16.dp)) }
    } }
}
