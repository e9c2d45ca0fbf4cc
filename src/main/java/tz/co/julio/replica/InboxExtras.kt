/*
 * Reads the cached organisers response from history, then refreshes it from the server whenever
 * the inbox is online, and derives the chip row from its enabled feature names and items.
 * Selecting a folder chip stores only the folder id locally, and an effect passes the matching
 * folder object up through onFolder, where matchesFolder decides membership chat by chat. The
 * message search sheet pages through server results with a before cursor, appending each page to
 * the list. A tapped hit opens its chat on the view model's scope and closes the sheet.
 */
package tz.co.julio.replica

import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AssistChip
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

// The opt-in inbox features from sparks/organisers: a horizontal row of folder chips
// (custom folders + the manual/unread/direct/group auto-folders, filtering the inbox
// client-side) and, when the `saved-search` Spark exists, its items as one-tap query chips;
// plus `cross-chat-search` — server-side message search across every chat. The organisers
// response is cached, so the chip row works offline once loaded.

/** Whether [chat] sits in [folder]. */
internal fun matchesFolder(chat: JSONObject, folder: JSONObject?): Boolean {
    // A null folder is the All selection, so every chat matches; a folder with no data object
    // matches nothing.
    if (folder == null) return true
    val data = folder.optJSONObject("data") ?: return false
    // Any rule other than direct, group or unread, including a missing one, falls into the manual
    // branch.
    return when (data.optString("rule")) {
        "direct" -> chat.optString("type") == "direct"
        "group" -> chat.optString("type") == "group"
        "unread" -> chat.optInt("unread") > 0
        else -> { // manual — explicit membership by conversation id
            // Ids are compared as strings, so a numeric entry 42 in the array matches a chat whose
            // id reads back as "42".
            val ids = data.optJSONArray("conversations") ?: return false
            val id = chat.optString("id")
            (0 until ids.length()).any { ids.optString(it) == id }
        }
    }
}

@Composable
fun InboxExtras(
    model: InboxModel,
    state: InboxState,
    query: String,
    onQuery: (String) -> Unit,
    onFolder: (JSONObject?) -> Unit,
) {
    // Starts null, so no chips show until the history read in the effect below returns.
    var organisers by remember { mutableStateOf<JSONObject?>(null) }
    var activeFolderId: Int? by remember { mutableStateOf(null) }
    var showMessageSearch by remember { mutableStateOf(false) }

    // Keyed on the offline flag, so going back online reruns the effect and refetches; the cached
    // copy is shown first so chips appear before the network answers.
    LaunchedEffect(state.offline) {
        organisers = model.app.history.read("organisers")
        if (state.offline) return@LaunchedEffect
        try {
            val fresh = model.api.call("sparks/organisers")
            organisers = fresh
            model.app.history.save("organisers", fresh)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // The cached (or empty) chip row keeps working.
        }
    }

    // A missing enabled_features array yields an empty list, which hides every feature in the row.
    val enabled = organisers?.optJSONArray("enabled_features")
        ?.let { (0 until it.length()).map(it::optString) } ?: emptyList()
    val items = organisers?.optJSONArray("items")?.let(::objects) ?: emptyList()
    // Manual folders need only chat-folders, while rule-based folders also need folder-rules: with
    // only chat-folders enabled, an unread folder is dropped.
    val folders = if ("chat-folders" in enabled) {
        items.filter {
            it.optString("kind") == "folder" &&
                (it.optJSONObject("data")?.optString("rule") == "manual" || "folder-rules" in enabled)
        }
    } else emptyList()

    // Filter the inbox to the active folder.
    LaunchedEffect(organisers, activeFolderId) { onFolder(folders.find { it.optInt("id") == activeFolderId }) }

    val savedSearches = if ("saved-search" in enabled) items.filter { it.optString("kind") == "search" }
    else emptyList()
    // The query must keep at least two characters after trimming, so " a " hides the chip.
    val canSearchMessages = "cross-chat-search" in enabled && query.trim().length >= 2
    // The row is composed only when it has at least one chip to show.
    if (folders.isNotEmpty() || savedSearches.isNotEmpty() || canSearchMessages) {
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            if (folders.isNotEmpty()) {
                // Choosing All clears the id, and the effect above then reports a null folder.
                FilterChip(activeFolderId == null, { activeFolderId = null }, { Text("All") })
                for (folder in folders) {
                    // The id is read once per chip so each click lambda selects its own folder.
                    val id = folder.optInt("id")
                    FilterChip(
                        activeFolderId == id,
                        { activeFolderId = id },
                        { Text(folder.optString("name")) },
                        leadingIcon = { Icon(Icons.Default.List, contentDescription = null) },
                    )
                }
            }
            // A tap replaces the inbox query with the saved query, or with an empty string when
            // the item has no data or query.
            for (search in savedSearches) {
                AssistChip(
                    onClick = { onQuery(search.optJSONObject("data")?.optString("query").orEmpty()) },
                    label = { Text(search.optString("name")) },
                    leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                )
            }
            if (canSearchMessages) {
                // Disabled while offline because the search runs on the server.
                AssistChip(
                    onClick = { showMessageSearch = true },
                    label = { Text("Search messages") },
                    enabled = !state.offline,
                    leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                )
            }
        }
    }

    // The sheet receives the trimmed query, and dismissing it resets the flag so it leaves
    // composition.
    if (showMessageSearch) MessageSearchSheet(model, query.trim()) { showMessageSearch = false }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MessageSearchSheet(model: InboxModel, query: String, dismiss: () -> Unit) {
    var results by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var busy by remember { mutableStateOf(false) }
    var error: String? by remember { mutableStateOf(null) }
    var before: Int? by remember { mutableStateOf(null) }
    val scope = rememberCoroutineScope()

    // A null cursor replaces the results with the first page; a cursor appends the next page after
    // the existing ones.
    fun runSearch(cursor: Int?) {
        // Drops a call made while a page is already loading, such as the end-of-list trigger
        // firing during a fetch.
        if (busy) return
        scope.launch {
            busy = true
            try {
                val data =
                    model.api.call("sparks/search?query=${Uri.encode(query)}${cursor?.let { "&before=$it" }.orEmpty()}")
                results = (if (cursor == null) emptyList() else results) +
                    (data.optJSONArray("messages")?.let(::objects) ?: emptyList())
                // A zero or missing before value ends paging, so no further end-of-list trigger is
                // added.
                before = data.optInt("before").takeIf { it > 0 }
                error = null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // On failure the results already loaded stay in place and the error row is shown
                // above them.
                error = userMessage(e)
            } finally {
                busy = false
            }
        }
    }
    // Runs the first search whenever the query changes.
    LaunchedEffect(query) { runSearch(null) }

    StableBottomSheet(
        onDismissRequest = dismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        // The list is capped at 85% of the height and padded clear of the navigation bar.
        LazyColumn(Modifier.fillMaxWidth().fillMaxHeight(0.85f).navigationBarsPadding(),
            contentPadding = PaddingValues(20.dp),
        ) {
            item { Text("Messages matching “$query”", style = MaterialTheme.typography.titleLarge) }
            // Retry starts again from the first page rather than from the failed cursor.
            error?.let { message -> item { Text(message); TextButton({ runSearch(null) }) { Text("Retry") } } }
            // The empty message appears only when no load is running and no error is shown.
            if (!busy && error == null && results.isEmpty()) {
                item { Text("No messages match.") }
            }
            // Keyed by message id, so appended pages keep the earlier rows stable.
            items(results, key = { it.optInt("id") }) { hit -> MessageSearchItem(hit, model, dismiss) }
            // After the spinner, a keyed item is added whenever a cursor exists; when it composes,
            // its effect loads the page before that cursor.
            if (busy) item { CircularProgressIndicator(Modifier.padding(16.dp)) }
            // Reaching the end of the list loads the next page.
            before?.let { cursor -> item(key = "next-$cursor") { LaunchedEffect(cursor) { runSearch(cursor) } } }
        }
    }
}

/** A message that matched: its chat's name and text; a tap opens that chat. */
@Composable
private fun MessageSearchItem(hit: JSONObject, model: InboxModel, dismiss: () -> Unit) {
    ListItem(
        headlineContent = { Text(hit.optString("conversation_name")) },
        supportingContent = { Text(hit.optString("body"), maxLines = 2, overflow = TextOverflow.Ellipsis) },
        modifier = Modifier.clickable {
            val id = hit.optString("conversation_id")
            // Launched on the view model's scope so the open keeps running after the sheet leaves
            // composition; any failure goes to model.failure.
            model.viewModelScope.launch { runCatching { model.open(id) }.onFailure(model::failure) }
            // The sheet closes right away without waiting for the chat to open.
            dismiss()
        },
    )
}
