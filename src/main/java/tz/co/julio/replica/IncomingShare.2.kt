/*
 * Shows a bottom sheet for sending content shared from another app, either to a direct chat, a
 * group or as an Update. Picking a destination or typing a search restarts a debounced, paginated
 * conversation search. A version counter, together with the destination, query and account
 * captured at request time, lets stale responses be dropped. Every async step runs in the
 * composable's own coroutine scope, and the Send button hands the collected state to submitShare.
 */
package tz.co.julio.replica

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Dismissal is refused while busy, so the upload keeps its sheet and progress card until
 * submitShare finishes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun IncomingShareSheet(
    share: IncomingShare,
    state: InboxState,
    model: InboxModel,
    activity: MainActivity,
    dismiss: () -> Unit,
) {
    val destination = remember { mutableStateOf("Inbox") }
    val targetConversation = remember { mutableStateOf<JSONObject?>(null) }
    val caption = remember { mutableStateOf(share.text) }
    val targetQuery = remember { mutableStateOf("") }
    val useSticker = remember { mutableStateOf(false) }
    val selectedSticker = remember { mutableStateOf<String?>(null) }
    val dimensionalEnabled = extraOn(state.extras, "dimensional-stickers")
    val stickerIds = rememberMotionStickerIds(model, dimensionalEnabled)
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val userId = model.app.session.userId
    val credential = model.app.session.token
    // Remembered once per sheet, so every press of Send here reuses the same request id.
    val requestId = remember { UUID.randomUUID().toString() }
    val uploadProgress = remember { mutableStateOf<UploadProgress?>(null) }

    // Seeded once from the inbox's cached conversations so the list isn't empty before the first
    // search returns; later pages and searches replace it.
    val shareTargets = remember { mutableStateOf(state.conversations) }
    val nextTargetCursor = remember { mutableStateOf<String?>(null) }
    val loadingTargets = remember { mutableStateOf(false) }
    // Incremented each time the search inputs change; a load whose captured version no longer
    // matches treats its result as outdated.
    val targetSearchVersion = remember { mutableIntStateOf(0) }
    // Fetches one page of conversations; a null cursor means the first page, which replaces the
    // list, while a cursor appends to it.
    suspend fun loadShareTargets(after: String? = null) {
        val version = targetSearchVersion.intValue
        val requestedDestination = destination.value
        val requestedQuery = targetQuery.value.trim()
        loadingTargets.value = true
        try {
            val response = model.api.call(
                "conversations/search",
                "POST",
                json(
                    "type" to if (requestedDestination == "Group") "group" else "direct",
                    "search" to requestedQuery,
                    "before" to after,
                ),
                token = credential,
            ) as JSONObject
            // Drop results that belong to another account or an outdated search
            if (model.app.session.userId != userId || version != targetSearchVersion.intValue ||
                requestedDestination != destination.value ||
                requestedQuery != targetQuery.value.trim()
            ) return
            val page = response.optJSONArray("conversations")?.objects().orEmpty()
            // Appended pages are deduplicated by id because the list below uses the id as its
            // LazyColumn key, and a repeated key would fail at runtime.
            shareTargets.value = if (after == null) page else (shareTargets.value + page).distinctBy { it.optString("id") }
            val cursor = response.optString("cursor")
            // A blank cursor, or the literal text "null", means no further page, which removes the
            // end-of-list loader.
            nextTargetCursor.value = cursor.takeIf { it.isNotBlank() && it != "null" }
            error.value = null
        } catch (problem: CancellationException) {
            // Cancellation is rethrown so a restarted effect or a closed sheet actually stops,
            // rather than being reported as an error.
            throw problem
        } catch (problem: Exception) {
            // Only the current search may show its failure; an older request failing after the
            // inputs changed stays silent.
            if (version == targetSearchVersion.intValue) error.value = problem.userMessage()
        } finally {
            // The spinner belongs to the newest search, so an outdated load finishing must not
            // hide it while a newer one is still running.
            if (version == targetSearchVersion.intValue) loadingTargets.value = false
        }
    }
    // Restarts on each change of destination, query or connectivity, which cancels the previous
    // effect, including its pending delay.
    LaunchedEffect(destination.value, targetQuery.value, state.offline) {
        // Bumping the version first makes any request already in flight discard its result when it
        // returns.
        val version = targetSearchVersion.intValue + 1
        targetSearchVersion.intValue = version
        nextTargetCursor.value = null
        // Updates need no conversation, and offline there is nothing to fetch, so the spinner is
        // cleared here since no load will run.
        if (destination.value == "Update" || state.offline) {
            loadingTargets.value = false
            return@LaunchedEffect
        }
        // Debounce typing in the search field
        delay(250)
        loadShareTargets()
    }

    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    StableBottomSheet(onDismissRequest = { if (!busy.value) dismiss() }, sheetState = sheetState) {
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.92f)
                .imePadding()
                .navigationBarsPadding(),
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { Text(copyText("Share to Replica"), style = MaterialTheme.typography.titleLarge) }
            if (share.uris.isNotEmpty()) {
                item {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(share.uris) { uri -> UriThumbnail(uri) }
                    }
                }
            }
            item {
                OutlinedTextField(
                    value = caption.value,
                    onValueChange = { caption.value = it.take(if (destination.value == "Update") 500 else 8_000) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(copyText("Message optional")) },
                    maxLines = 5,
                )
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf("Inbox", "Group", "Update").forEach { item ->
                        FilterChip(
                            selected = destination.value == item,
                            onClick = { destination.value = item; targetConversation.value = null },
                            label = { Text(copyText(item)) },
                        )
                    }
                }
            }
            if (destination.value != "Update") {
                item {
                    OutlinedTextField(
                        value = targetQuery.value,
                        onValueChange = { targetQuery.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text(copyText("Search chats")) },
                    )
                }
                // Server results are filtered again: only active, unlocked conversations of the
                // destination's type, whose name contains the untrimmed query ignoring case. For
                // example, "ann" keeps "Joanna".
                val eligible = shareTargets.value.filter { conversation ->
                    conversation.optString("status") == "active" &&
                        !conversation.optBoolean("locked") &&
                        conversation.optString("type") == if (destination.value == "Group") "group" else "direct"
                }.filter { it.optString("name").contains(targetQuery.value, ignoreCase = true) }
                items(eligible, key = { it.optString("id") }) { conversation ->
                    ConversationListItem(
                        conversation = conversation,
                        selected = targetConversation.value?.optString("id") == conversation.optString("id"),
                        offline = false,
                        typing = null,
                        selectable = true,
                        onSelect = { targetConversation.value = conversation },
                        onMenu = {},
                        model = model,
                    )
                    HorizontalDivider()
                }
                // Shown only while a load for the current search is running, because outdated
                // loads never clear or set this flag.
                if (loadingTargets.value) item {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                        CircularProgressIndicator(modifier = Modifier.size(28.dp))
                        Spacer(Modifier.width(8.dp))
                        Text(copyText("Searching chats"))
                    }
                }
                // Reaching the end of the list loads the next page
                nextTargetCursor.value?.let { cursor ->
                    item(key = cursor) {
                        LaunchedEffect(cursor) {
                            // Skipped while another load runs, so a first-page search and a
                            // next-page request never overlap.
                            if (!loadingTargets.value) loadShareTargets(cursor)
                        }
                    }
                }
            } else {
                item {
                    Text(
                        copyText("Updates support one image and can be saved to the current server only."),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            if (destination.value == "Inbox") {
                item {
                    OutlinedButton(onClick = { useSticker.value = !useSticker.value }) { Text(copyText("Choose sticker")) }
                    // The row toggles open and closed; tapping a sticker records it and closes the
                    // row, and the chosen sticker is previewed below.
                    if (useSticker.value) LazyRow {
                        items(stickerIds, key = { it }) { stickerId ->
                            Surface(
                                modifier = Modifier.size(72.dp).clip(RoundedCornerShape(8.dp)).clickable { selectedSticker.value = stickerId; useSticker.value = false },
                                color = Color.Transparent,
                            ) {
                                Box(contentAlignment = Alignment.Center) {
                                    StickerArtwork(stickerId, 56)
                                }
                            }
                        }
                    }
                    selectedSticker.value?.let { id -> StickerArtwork(id, 72) }
                }
            }
            error.value?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
            if (busy.value) item {
                // Until submitShare reports progress, a preparing placeholder is shown alongside
                // the first shared file.
                TransferCard(uploadProgress.value ?: UploadProgress("Preparing media…"), share.uris.firstOrNull())
            }
            item {
                Button(
                    onClick = {
                        // submitShare uploads the files and posts them to the chosen chat or group,
                        // or as an Update; a failure stays in the sheet for another try.
                        scope.launch {
                            // With no session token the launch returns at once, so Send does
                            // nothing.
                            submitShare(model, userId, credential ?: return@launch, share, requestId, dismiss, busy, destination, caption, uploadProgress, targetConversation, selectedSticker, error)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy.value && !state.offline && if (destination.value == "Update") share.uris.size == 1 else targetConversation.value != null,
                ) { Text(copyText("Send")) }
            }
        }
    }
}

/** A shared file's preview; files that aren't images show an empty tile. */
@Composable
fun UriThumbnail(uri: Uri) {
    // Crop fills the 72 dp square by trimming the image rather than stretching it, and the
    // background shows wherever no image is drawn.
    AsyncImage(uri, null, Modifier.size(72.dp).clip(RoundedCornerShape(8.dp)).background(MaterialTheme.colorScheme.surfaceVariant), contentScale = ContentScale.Crop)
}
