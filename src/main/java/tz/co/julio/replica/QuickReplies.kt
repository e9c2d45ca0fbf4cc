/*
 * Shows a composer tools button whose bottom sheet offers bookmark, quick-reply, cloud-draft and
 * schedule actions, then hosts the sheet or dialog each action opens. A LaunchedEffect fills one
 * shared JSON state, first from local data and then, when online, from the "sparks/organisers"
 * response, which loadQuickReplyItems also receives. The "enabled_features" array in that JSON
 * decides which cards appear, and its "reply" items fill the quick-replies sheet. The tools, open
 * and mode states pick what is on screen, and each card closes the tools sheet before setting its
 * own state.
 */
package tz.co.julio.replica

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.concurrent.CancellationException

@Composable
fun QuickReplies(
    model: InboxModel,
    offline: Boolean,
    body: String,
    conversation: String,
    extrasEnabled: Boolean,
    savedOnly: Boolean,
    onBookmarks: () -> Unit,
    restore: (String) -> Unit,
    scheduled: () -> Unit,
    insert: (String) -> Unit
) {
    val userId = model.app.session.userId
    // Keyed on user and conversation, so switching either resets the data to null until the effect
    // reloads it; a change of token or connectivity keeps the old value.
    val data = remember(userId, conversation) { mutableStateOf<JSONObject?>(null) }
    val open = remember { mutableStateOf(false) }
    // The tools sheet and the chosen dialog reset for each conversation, but the unkeyed open flag
    // above survives a conversation change.
    val tools = remember(conversation) { mutableStateOf(false) }
    val mode = remember(conversation) { mutableStateOf<String?>(null) }
    val token = model.app.session.token
    // Restarts on connectivity, user, token or conversation change. Local data is loaded first so the sheets
    // have content before any network result.
    LaunchedEffect(offline, userId, token, conversation) {
        // Runs on every restart, so even a switch to online first puts local data back before the
        // network result replaces it.
        data.value = withContext(Dispatchers.IO) { loadQuickReplyData(model, userId) }
        if (offline) return@LaunchedEffect
        try {
            val result = model.api.call("sparks/organisers", token = token)
            data.value = result
            withContext(Dispatchers.IO) { loadQuickReplyItems(model, userId, data) }
        } catch (error: CancellationException) {
            // Rethrown so a key change cancels the effect instead of being caught by the generic
            // handler below.
            throw error
        } catch (_: Exception) {
            // A failed refresh keeps the locally loaded data.
        }
    }
    val current = data.value
    // A null value or a missing array gives an empty list, leaving only the Bookmarks card; for
    // example, ["quick-replies","draft-sync"] adds the Quick replies and Cloud draft cards.
    val features = current?.optJSONArray("enabled_features")?.let { values ->
        (0 until values.length()).map { values.optString(it) }
    }.orEmpty()
    val quickRepliesEnabled = features.contains("quick-replies")
    // Items whose "kind" is missing or not "reply" are dropped.
    val replies = current?.optJSONArray("items")?.objects().orEmpty().filter { it.optString("kind") == "reply" }

    TextButton(onClick = { tools.value = true }, contentPadding = PaddingValues(8.dp, 0.dp)) { composerToolsLabel() }

    if (tools.value) {
        StableBottomSheet(onDismissRequest = { tools.value = false }) {
            androidx.compose.foundation.lazy.LazyColumn(
                modifier = Modifier.fillMaxWidth().fillMaxHeight(0.80f).navigationBarsPadding(),
                contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                item { composerToolsHeader() }
                // The label follows savedOnly, so the same card turns the bookmark filter on and
                // off through onBookmarks.
                item { ComposerToolCard(if (savedOnly) "Show all" else "Bookmarks", "Find messages you saved in this conversation.", PhIcons.Default.Bookmark) { tools.value = false; onBookmarks() } }
                if (quickRepliesEnabled) item { ComposerToolCard("Quick replies", "Choose saved text to insert. Review it before sending.", PhIcons.Default.Bolt) { tools.value = false; open.value = true } }
                // The card still shows while offline or with extras off, but it is disabled and
                // its text says why.
                if (features.contains("draft-sync")) item { ComposerToolCard("Cloud draft", if (offline) "Connect to load or save your cloud draft." else "Compare, save or restore text across your devices.", PhIcons.Default.CloudSync, extrasEnabled && !offline) { tools.value = false; mode.value = "draft" } }
                // Enabled only with extras on, a connection and a non-blank body; a body of spaces
                // gives the "Write a message first" text.
                if (features.contains("scheduled-messages")) item { ComposerToolCard("Schedule", if (offline) "Connect to schedule a message." else if (body.isBlank()) "Write a message first, then choose when to send it." else "From five minutes ahead, at a time you choose.", PhIcons.Default.Schedule, extrasEnabled && !offline && body.isNotBlank()) { tools.value = false; mode.value = "schedule" } }
            }
        }
    }

    // Mode holds a single string, so at most one dialog shows, and finishing or dismissing it
    // clears mode.
    if (mode.value == "draft") CloudDraftDialog(model, conversation, body, onRestore = { restore(it); mode.value = null }, onDismiss = { mode.value = null })
    if (mode.value == "schedule") ScheduleMessageDialog(model, conversation, body, onDone = { scheduled(); mode.value = null }, dismiss = { mode.value = null })

    if (open.value) {
        StableBottomSheet(onDismissRequest = { open.value = false }) {
            LazyColumn(modifier = Modifier.navigationBarsPadding(), contentPadding = PaddingValues(24.dp)) {
                item { quickRepliesHeader() }
                // The header stays and the empty message is added when no reply items exist,
                // including before any data loads.
                if (replies.isEmpty()) item { quickRepliesEmpty() }
                items(replies, key = { it.optInt("id") }) { reply ->
                    quickReplyItem(reply, insert, open)
                }
            }
        }
    }
}
