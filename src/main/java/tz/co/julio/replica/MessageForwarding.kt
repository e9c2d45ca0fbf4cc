/*
 * Builds the message-forwarding UI: a one-time entry animation for a forwarded bubble, a small
 * "Forwarded" label row, and a bottom-sheet picker that searches forward targets, lets the user
 * choose chats and posts the forward request. The picker captures the active conversation, user id
 * and token on first composition and closes itself if any of them change or the app locks. Editing
 * the search text triggers a debounced reload of the first page, which first stops any pending
 * "Load more" job. "Load more" appends pages through the server cursor. Sending posts the chosen
 * ids, then switches the sheet to a result view that counts the chats reported ok.
 */
package tz.co.julio.replica

import android.net.Uri
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Returns a modifier that eases a bubble from faded, lowered and slightly shrunk to its resting
 * look over 420 ms, at most once per id. At progress 0 it draws at alpha .7, 12dp down and scale
 * .975. At 0.5 it draws at alpha .85, 6dp down and scale .9875.
 */
@Composable
fun forwardedBubbleMotion(id: Int, arrival: Boolean): Modifier {
    // Starting at 1 makes a bubble that is not arriving draw fully settled, with no first-frame
    // flash.
    val progress = remember(id) { Animatable(1f) }
    // Saved across recreation and keyed by id, so an entry that has already played is not replayed
    // after a restore.
    var played by rememberSaveable(id) { mutableStateOf(false) }
    val enabled = DeviceComfort.motionEnabled()
    LaunchedEffect(id, arrival, enabled) {
        // The flag is set before animating, so a relaunch of this effect, for example when the
        // motion setting changes, does not start the entry over.
        if (arrival && !played) {
            played = true
            if (enabled) {
                progress.snapTo(0f)
                progress.animateTo(1f, tween(420))
            } else progress.snapTo(1f)
        } else if (!enabled) progress.snapTo(1f)
    }
    // The layer block reads progress at draw time, so animation frames redraw the bubble without
    // recomposing it.
    return Modifier.graphicsLayer {
        alpha = .7f + .3f * progress.value
        translationY = 12.dp.toPx() * (1f - progress.value)
        scaleX = .975f + .025f * progress.value
        scaleY = scaleX
    }
}

/**
 * The icon's content description uses the same string as the visible label.
 */
@Composable
fun ForwardedBadge() =
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
        Icon(
            PhIcons.AutoMirrored.Filled.Forward, copyText("Forwarded"), Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            copyText("Forwarded"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }

@Composable
fun MessageForwardPicker(
    message: JSONObject,
    model: InboxModel,
    dismiss: () -> Unit,
) {
    val ui by model.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // These keyless remembers freeze the conversation, user and token from the first composition,
    // so every request targets the chat the sheet opened for.
    val source = remember { ui.active }
    val owner = remember { model.app.session.userId }
    val credential = remember { model.app.session.token }
    // Fixed for the sheet's lifetime, so every forward POST from this sheet, retries included,
    // carries the same request id.
    val requestId = remember { UUID.randomUUID().toString() }
    val path = "conversations/$source/messages/${message.optInt("id")}"
    var query by remember { mutableStateOf("") }
    var chats by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var cursor by remember { mutableStateOf<String?>(null) }
    // The selection and sending flags are kept as State objects so the item composable can read
    // and update the same values.
    val chosenState = remember { mutableStateOf(setOf<String>()) }
    var chosen by chosenState
    var loading by remember { mutableStateOf(false) }
    var more by remember { mutableStateOf<Job?>(null) }
    val sendingState = remember { mutableStateOf(false) }
    var sending by sendingState
    var error by remember { mutableStateOf<String?>(null) }
    var delivered by remember { mutableStateOf<List<JSONObject>?>(null) }
    var retry by remember { mutableIntStateOf(0) }
    val success = copyText("Forwarded")
    // A JSON null body arrives from optString as the text "null" and is treated as empty. If the
    // sticker body is still blank, the preview falls back to "Sticker" when a sticker id exists,
    // or to "Shared a file" otherwise.
    val preview = stickerMessageBody(
        message.optString("sticker_id"),
        message.optString("body").takeUnless { it == "null" }.orEmpty(),
    ).ifBlank {
        val sticker = message.optString("sticker_id")
        copyText(if (sticker.isNotEmpty() && sticker != "null") "Sticker" else "Shared a file")
    }
    // Closes the sheet as soon as the active chat or signed-in user differs from what was
    // captured, or the app locks.
    LaunchedEffect(ui.active, ui.user?.optInt("id"), ui.appLocked) {
        if (ui.active != source || ui.user?.optInt("id") != owner || ui.appLocked) dismiss()
    }

    // Loads a page of forward targets; a non-null cursor appends to the current list.
    suspend fun load(before: String? = null) {
        loading = true
        error = null
        try {
            val target = "$path/forward-targets?search=${Uri.encode(query)}${
                before?.let { "&before=${Uri.encode(it)}" } ?: ""
            }"
            val page = model.api.call(target, credential = credential)
            val incoming = page.optJSONArray("conversations")?.objects().orEmpty()
            // With no cursor the page replaces the list. With a cursor the page is appended, and
            // distinctBy keeps the first copy of each id, so pages [a,b] then [b,c] give [a,b,c].
            val next = if (before == null) incoming else chats + incoming
            chats = next.distinctBy { it.optString("id") }
            // A blank or "null" cursor becomes null, which hides the "Load more" row.
            cursor = page.optString("cursor").takeUnless { it.isBlank() || it == "null" }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = e.userMessage()
        } finally {
            // Runs on success, failure and cancellation, so the progress bar never stays on.
            loading = false
        }
    }

    // Each keystroke or retry relaunches this effect and cancels the delay, so only 250 ms without
    // changes reaches the network.
    LaunchedEffect(query, retry) {
        delay(250)
        // A pending "Load more" page belongs to the previous search, so it is stopped first.
        more?.cancelAndJoin()
        load()
    }
    // Outside taps and back gestures are ignored while a forward is in flight.
    StableBottomSheet({ if (!sending) dismiss() }) {
        Column(
            Modifier
                .fillMaxWidth()
                .fillMaxHeight(if (delivered == null) .88f else .5f)
                .padding(horizontal = 20.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Icon(PhIcons.AutoMirrored.Filled.Forward, null, tint = MaterialTheme.colorScheme.primary)
                Text(
                    copyText(if (delivered == null) "Forward message" else "Forwarded"),
                    style = MaterialTheme.typography.titleLarge,
                )
            }
            // Once results arrive, the preview plays its entry animation; the saved flag keeps it
            // from repeating.
            Surface(
                if (delivered != null) forwardedBubbleMotion(message.optInt("id"), true) else Modifier,
                shape = MaterialTheme.shapes.medium,
                color = MaterialTheme.colorScheme.surfaceVariant,
            ) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    ForwardedBadge()
                    Text(preview, maxLines = 3, overflow = TextOverflow.Ellipsis)
                }
            }
            if (delivered != null) {
                // Only entries with status ok are counted, so this can be lower than the number of
                // chats chosen.
                Text(formatCopy("Sent to {count} chats", "count" to delivered!!.size))
                // The destination is read before dismissing. The launch uses the model's scope
                // because this sheet's own scope ends when it leaves composition.
                if (delivered!!.size == 1) Button({
                    val destination = delivered!!.first().getString("conversation_id")
                    dismiss()
                    model.viewModelScope.launch { runCatching { model.open(destination) }.onFailure(model::failure) }
                }, Modifier.fillMaxWidth()) { Text("Open") }
                TextButton(dismiss) { Text("Done") }
            } else {
                Text(
                    copyText("Choose up to five chats. Original chat details stay private."),
                    style = MaterialTheme.typography.bodySmall,
                )
                OutlinedTextField(
                    query, { query = it.take(128) }, Modifier.fillMaxWidth(),
                    enabled = !sending,
                    label = { Text("Search chats") },
                    leadingIcon = { Icon(PhIcons.Filled.Search, null) },
                    singleLine = true,
                )
                if (chosen.isNotEmpty()) Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(formatCopy("{count} selected", "count" to chosen.size), Modifier.weight(1f))
                    TextButton({ chosen = emptySet() }, enabled = !sending) { Text("Clear") }
                }
                LazyColumn(Modifier.weight(1f)) {
                    // Selection is capped at five chats and frozen while sending.
                    itemsIndexed(chats, key = { _, chat -> chat.getString("id") }) { index, _ ->
                        MessageForwardPickerItem(chats, index, chosenState, sendingState, model)
                    }
                    if (cursor != null) item {
                        TextButton({
                            // The job is kept so a new search can cancel this page before loading
                            // its own first page. The button is disabled while loading, which
                            // limits it to one page request at a time.
                            more = scope.launch { load(cursor) }
                        }, enabled = !loading && !sending) { Text("Load more") }
                    }
                    // "No chats found" shows only when nothing is loading, no further page exists
                    // and no error is showing.
                    if (chats.isEmpty() && cursor == null && !loading && error == null) item {
                        Text("No chats found")
                    }
                }
                if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
                error?.let {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(it, Modifier.weight(1f), color = MaterialTheme.colorScheme.error)
                        TextButton(
                            { retry++ },
                            enabled = !sending && !loading,
                        ) {
                            Text("Retry")
                        }
                    }
                }
                Button(
                    {
                        // The flag is set before the coroutine starts, so the button is disabled
                        // on the next frame and a double tap cannot send twice.
                        sending = true
                        error = null
                        scope.launch {
                            runCatching {
                                val body = JSONObject()
                                    .put("request_id", requestId)
                                    .put("conversation_ids", JSONArray(chosen.toList()))
                                val response = model.api.call(
                                    "$path/forward",
                                    "POST",
                                    body,
                                    credential = credential,
                                )
                                // A response with no results array gives an empty list, which
                                // still counts as success and shows "Sent to 0 chats".
                                response.optJSONArray("results")?.objects()?.filter {
                                    it.optString("status") == "ok"
                                }.orEmpty()
                            }.onSuccess { results ->
                                delivered = results
                                model.notice(success)
                            }.onFailure { error = it.userMessage() }
                            // Reached after either outcome, so the controls unlock whether the
                            // POST succeeded or failed.
                            sending = false
                        }
                    },
                    Modifier.fillMaxWidth(),
                    enabled = chosen.isNotEmpty() && !sending && !ui.offline && !loading,
                ) {
                    if (sending) CircularProgressIndicator(
                        Modifier.size(20.dp), color = MaterialTheme.colorScheme.onPrimary,
                        strokeWidth = 2.dp,
                    ) else {
                        Icon(PhIcons.AutoMirrored.Filled.Forward, null)
                        Spacer(Modifier.width(8.dp))
                        Text(copyText("Forward"))
                    }
                }
                Spacer(Modifier.height(8.dp))
            }
        }
    }
}
