/*
 * Shows a paged list of the user's calls, driven by two coroutine effects that share Compose
 * state. The first effect is keyed on the page number. It fetches that page from the API,
 * replacing the list on page 1 and appending otherwise. Page 1 is painted from a local cache first
 * and written back after the fetch. The second effect watches the last visible row and bumps the
 * page number near the end, which restarts the first. Each row offers call-back or the composer,
 * plus expire and star actions run through the model.
 */
package tz.co.julio.replica

import android.content.Intent
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.HourglassTop
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Renders nothing unless the hosting activity is a MainActivity, whose callPermission the
 * call-back button uses.
 */
@Composable
fun CallHistory(model: InboxModel) {
    val activity = LocalActivity.current as? MainActivity ?: return
    val calls = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Pages start at 1, and loading starts true so the scroll watcher cannot ask for page 2 before
    // page 1 arrives.
    val page = remember { mutableIntStateOf(1) }
    val more = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val continueCall = remember { mutableStateOf<JSONObject?>(null) }
    val scroll = rememberLazyListState()
    // A page change cancels any running load and starts a new one. Cancellation is rethrown so it
    // is not shown as an error, and every outcome clears loading in finally.
    LaunchedEffect(page.intValue) {
        try {
            // The cached copy shows at once, then the network result below replaces it.
            if (page.intValue == 1) calls.value = withContext(Dispatchers.IO) { loadFirstPage(model) }
            val response = model.api.call("calls/history?page=${page.intValue}")
            // Later pages are merged with distinctBy on id, which keeps the first copy. Rows that
            // shift between pages are not shown twice, and the LazyColumn keys stay unique.
            val loaded = if (page.intValue == 1) response.optJSONArray("calls")?.objects().orEmpty()
            else (calls.value + response.optJSONArray("calls")?.objects().orEmpty()).distinctBy { it.optString("id") }
            calls.value = loaded
            more.value = response.optBoolean("has_more")
            error.value = null
            // Only a fresh first page is cached, after it is shown, so a failure earlier in the
            // block leaves the old cache in place.
            if (page.intValue == 1) withContext(Dispatchers.IO) { cacheFirstPage(model, response) }
        } catch (e: CancellationException) { throw e } catch (e: Exception) { error.value = userMessage(e) } finally { loading.value = false }
    }
    // Restarts whenever the list size, the more flag or the loading flag changes, so the collector
    // compares against current values.
    LaunchedEffect(scroll, calls.value.size, more.value, loading.value) {
        // Emits -1 when no row is visible.
        snapshotFlow { scroll.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }.collect { last ->
            if (last >= calls.value.size - 5 && more.value && !loading.value) {
                // Triggers when the last visible index is within five rows of the end: with 20
                // rows, index 15 gives 15 >= 15. With an empty list, -1 >= -5 always holds.
                // Setting loading before bumping the page stops repeat increments while that page
                // is fetched.
                loading.value = true
                page.intValue += 1
            }
        }
    }
    // While a call is chosen, the composer is shown, and its dismiss callback clears the choice.
    continueCall.value?.let { call ->
        TogetherComposer(model, null, { continueCall.value = null }, call.optString("conversation_id"), "recap", call.optString("id"))
    }
    Column(Modifier.fillMaxSize()) {
        if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        error.value?.let { Text(it, Modifier.padding(16.dp), style = MaterialTheme.typography.bodySmall) }
        // Waits for loading to end, so the empty message does not flash during the first fetch.
        if (calls.value.isEmpty() && !loading.value) Text(copyText("No calls yet. Start a call from a conversation."), Modifier.padding(24.dp))
        LazyColumn(state = scroll) {
            // In the supporting line below, nulls and blank parts are dropped before joining with
            // a dot, so missing fields leave no stray separators.
            items(calls.value, key = { it.optString("id") }) { call ->
                ListItem(
                    headlineContent = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Blank titles fall back to a generic label. The weight lets the
                            // badges keep their width while the title ellipsizes.
                            Text(call.optString("title").ifBlank { copyText("Phone call") }, maxLines = 1, modifier = Modifier.weight(1f), overflow = TextOverflow.Ellipsis)
                            GenerationBadge(call.optString("media_type"))
                            AccessBadge(call.optString("access_policy"))
                        }
                    },
                    supportingContent = {
                        Text(
                            listOfNotNull(durationLabel(call), participantSummary(call), dueLabel(call), call.optString("expires_in").takeIf { it.isNotBlank() }?.let { "Closes in $it" }).filter { it.isNotBlank() }.joinToString(" · "),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    },
                    // Side by side, so each button can be tapped.
                    trailingContent = { Row {
                        // Calls still processing offer the composer in place of call-back.
                        if (call.optString("status") == "processing") {
                            IconButton({ continueCall.value = call }) { Icon(Icons.AutoMirrored.Filled.Send, copyText("Ask Together About This Call"), Modifier.size(18.dp)) }
                        } else {
                            // Call-back is a video call only when media_type is exactly "video";
                            // any other value starts audio.
                            IconButton(onClick = {
                                // Calling back places a new call in the call's conversation.
                                activity.callPermission { model.runPending("call back") { startCall(call.optString("conversation_id"), if (call.optString("media_type") == "video") "video" else "audio") } }
                            }) {
                                Icon(Icons.Default.Call, copyText("Call back"), Modifier.size(18.dp))
                            }
                        }
                        // Expiry is offered only on calls where is_own is true.
                        if (call.optBoolean("is_own")) IconButton({ model.runPending("call ${call.optString("id")}") { expireCall(call.optString("id")) } }) {
                            Icon(Icons.Default.HourglassTop, copyText("Expire now"), Modifier.size(18.dp))
                        }
                        // Requests the opposite of the current is_starred value; the icon and its
                        // label read the same field.
                        IconButton({ model.runPending("call:${call.optString("id")}:false") { setCallStarred(call.optString("id"), !call.optBoolean("is_starred")) } }) {
                            Icon(if (call.optBoolean("is_starred")) Icons.Default.Star else Icons.Default.StarBorder, copyText(if (call.optBoolean("is_starred")) "Unstar" else "Star"), Modifier.size(18.dp))
                        }
                    } },
                )
            }
        }
    }
}
