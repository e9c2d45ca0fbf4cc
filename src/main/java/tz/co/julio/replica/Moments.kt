/*
 * Shows the Moments strip at the top of the inbox, a full-screen viewer that steps through one
 * person's Moments, and a composer that stages media before it publishes. MomentsRow owns the
 * shared state (feed, seen ids, viewer list, server clock offset, error and loading flags) and
 * passes those MutableState holders down, so refreshMoments and the viewer's callbacks write
 * straight into what the row draws. On start it shows the account's cached Moments first and then
 * asks the server. Marking a Moment seen updates the local set at once, then stores it and
 * refreshes the counts. Closing the viewer or the composer starts another refresh.
 */
package tz.co.julio.replica

import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.File
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** The UI language, for the few texts that pick their wording by it. */
val LocalLanguage = compositionLocalOf { UiLanguages.current }

/** How long ago a server time was: "now", "5m", "3h" or "2d". */
fun String.conversationAge(): String = runCatching {
    // Negative ages, from a server time slightly ahead of this clock, fall into the first branch
    // and read "now". Each unit truncates, so 90 minutes gives toMinutes 90, toHours 1 and toDays
    // 0, which is "1h". A time that can't be parsed gives "".
    val age = Duration.between(ServerTime.instant(this), Instant.now())
    when {
        age.toMinutes() < 1 -> "now"
        age.toHours() < 1 -> "${age.toMinutes()}m"
        age.toDays() < 1 -> "${age.toHours()}h"
        else -> "${age.toDays()}d"
    }
}.getOrDefault("")

/**
 * The ring is the foreground colour at 30% alpha, and Avatar gets the size as whole dp, so 40.5.dp
 * becomes 40.
 */
@Composable
fun InboxAvatar(name: String, pic: String?, size: Dp, foreground: Color, model: InboxModel) =
    Box(Modifier.border(1.dp, foreground.copy(.3f), CircleShape)) { Avatar(pic, name, model, size.value.toInt()) }

/**
 * The text goes through copyText before it is shown, so callers pass the source wording.
 */
@Composable
fun InboxEmpty(text: String) = Text(copyText(text), Modifier.fillMaxWidth().padding(24.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)

/** Loads the Moments (of one author, or all) into feed and this account's cache; a failure keeps them only offline. */
internal suspend fun refreshMoments(
    model: InboxModel, author: Int?, credential: String, cacheKey: String, account: Int, refreshing: MutableState<Boolean>,
    serverOffset: MutableLongState, feed: MutableState<List<JSONObject>>, error: MutableState<String>, loading: MutableState<Boolean>,
) {
    // The finally block clears both refreshing and loading on every exit: success, failure,
    // cancellation and the early return for a changed account.
    refreshing.value = true
    try {
        // With author 12 the path is "moments?author=12"; with null it is just "moments".
        val response = model.api.call("moments${author?.let { "?author=$it" }.orEmpty()}", expectedToken = credential)
        // If the signed-in user changed while the call was waiting, the response is dropped before
        // it touches the cache or the feed, so one account's Moments never land in another's
        // state.
        if (model.app.session.userId != account) return
        // The offset is read after the call, so the expiry filter below uses the value this
        // response produced.
        serverOffset.longValue = model.api.serverClockOffset
        // The raw items array is cached, not the filtered feed, so each read of the cache filters
        // again by the current time. A missing array is stored as empty.
        model.app.history.save(cacheKey, json("items" to (response.optJSONArray("items") ?: JSONArray())), account)
        // UpdateCache.moments gets the author, the device time and the offset; the same call
        // filters the cached copy in MomentsRow.
        feed.value = UpdateCache.moments(response, author, System.currentTimeMillis(), serverOffset.longValue)
        error.value = ""
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Whether the feed already on screen may stay after this failure is left to
        // UpdateCache.mayRetain; otherwise the feed is cleared. The error text is set either way.
        if (!UpdateCache.mayRetain(e)) feed.value = emptyList()
        error.value = e.userMessage()
    } finally {
        refreshing.value = false
        loading.value = false
    }
}

/** Opens the viewer on this person's Moments as the feed now holds them. */
internal fun momentsFeedAction(updates: List<JSONObject>, feed: MutableState<List<JSONObject>>, viewer: MutableState<List<JSONObject>>) {
    // Reading the live feed picks up Moments added since the row was drawn. If the feed no longer
    // holds any for that user, the passed list is shown instead. updates must not be empty,
    // because first() would throw.
    viewer.value = feed.value.filter { it.optInt("user_id") == updates.first().optInt("user_id") }.ifEmpty { updates }
}

/** A person's circle in the Moments row, ringed while one of their Moments is unseen. */
@Composable
internal fun MomentPerson(updates: List<JSONObject>, model: InboxModel, seen: Set<String>, onOpen: () -> Unit) {
    // Groups made by groupBy are never empty, so first() has a Moment to read the name and avatar
    // from.
    val first = updates.first()
    // The ring turns primary as soon as any one of the person's ids is missing from seen.
    val unseen = updates.any { it.optString("id") !in seen }
    Column(Modifier.width(72.dp).clickable(onClick = onOpen), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.border(BorderStroke(3.dp, if (unseen) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant), CircleShape).padding(4.dp)) {
            Avatar(first.optString("avatar_url"), first.optString("name"), model, 52)
        }
        // Only the first word of the name fits under the circle: "Ana Maria" becomes "Ana".
        Text(first.optString("name").substringBefore(" "), style = MaterialTheme.typography.labelSmall, maxLines = 1)
    }
}

/** The Moments row at the top of the feed: the user's own circle with its +, then each person's Moments. */
@Composable
internal fun MomentsRow(model: InboxModel, state: InboxState, activity: MainActivity) {
    val account = model.app.session.userId
    // Without a token the row draws nothing and starts no load.
    val credential = model.app.session.token ?: return
    val cacheKey = "moments:all"
    // feed and seen are keyed on the account, so switching accounts starts them empty instead of
    // showing the last account's Moments.
    val feed = remember(account) { mutableStateOf<List<JSONObject>>(emptyList()) }
    val seen = remember(account) { mutableStateOf<Set<String>>(emptySet()) }
    val viewer = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val refreshing = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(true) }
    // The offset starts from the API's current value, so the cached feed can be filtered before
    // any call of this session.
    val serverOffset = remember { mutableLongStateOf(model.api.serverClockOffset) }
    val error = remember { mutableStateOf("") }
    var composing by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The cached Moments show first, then the server's.
    LaunchedEffect(account, credential) {
        // The stored "ids" array becomes the seen set; a missing array gives an empty set, so
        // every Moment starts unseen.
        seen.value = loadMomentSeen(model, account).optJSONArray("ids")?.let { ids -> List(ids.length()) { ids.optString(it) } }.orEmpty().toSet()
        // Cached Moments are drawn before the network answers, filtered with the same clock and
        // offset rules as fresh ones.
        feed.value = UpdateCache.moments(model.app.history.read(cacheKey, account), null, System.currentTimeMillis(), serverOffset.longValue)
        // The network refresh runs after the cache is shown, inside the same effect, so it
        // restarts when the account or token changes.
        refreshMomentsAndCounts(model, null, credential, cacheKey, account, refreshing, serverOffset, feed, error, loading)
    }
    // groupBy keeps the order in which each user first appears in the feed, so people are listed
    // in feed order.
    val people = feed.value.groupBy { it.optInt("user_id") }
    // The user's own Moments are split out so they can follow the + circle rather than appear
    // among others.
    val mine = people[account].orEmpty()
    LazyRow(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // The "new" item always comes first, whether or not the user has Moments.
        item(key = "new") {
            Column(Modifier.width(72.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                IconButton({ composing = true }, Modifier.background(MaterialTheme.colorScheme.primaryContainer, CircleShape)) {
                    Icon(PhIcons.Default.add, copyText("New Moment"))
                }
                Text(copyText("Your Moment"), style = MaterialTheme.typography.labelSmall, maxLines = 1)
            }
        }
        // The user's own circle opens the viewer on the grouped list directly, without going back
        // through the feed.
        if (mine.isNotEmpty()) item(key = "mine") { MomentPerson(mine, model, seen.value) { viewer.value = mine } }
        // Group keys are distinct user ids, so the LazyRow keys are unique.
        items(people.filterKeys { it != account }.values.toList(), key = { it.first().optInt("user_id") }) { updates ->
            MomentsPersonItem(updates, model, feed, seen, viewer)()
        }
    }
    // The refresh error stays under the row until a later refresh succeeds and clears it.
    if (error.value.isNotBlank()) Text(error.value, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error)
    // The viewer is open while its list is non-empty. Each onSeen adds the id locally first, so
    // rings update at once, then stores the whole set and refreshes the counts.
    if (viewer.value.isNotEmpty()) MomentViewer(viewer.value, seen.value, model, activity, serverOffset.longValue, { id ->
        seen.value = seen.value + id
        scope.launch { saveSeenIds(model, seen.value.toList(), account); model.updateCounts.refresh() }
    }) {
        // Emptying the list closes the viewer, and the refresh that follows drops Moments that
        // expired while it was open.
        viewer.value = emptyList()
        scope.launch { refreshMomentsOnly(model, null, credential, cacheKey, account, refreshing, serverOffset, feed, error, loading) }
    }
    // When the composer closes, published or not, the row refreshes both Moments and counts.
    if (composing) MomentComposer(model, state, activity) {
        composing = false
        scope.launch { refreshMomentsAndCounts(model, null, credential, cacheKey, account, refreshing, serverOffset, feed, error, loading) }
    }
}

/**
 * Moments one after another, a tap moving on; each unseen one is reported as seen once shown. The
 * owner sees who viewed it; the three-dot menu holds the Moment's actions.
 */
@Composable
fun MomentViewer(moments: List<JSONObject>, seen: Set<String>, model: InboxModel, activity: MainActivity, serverOffset: Long, onSeen: (String) -> Unit, close: () -> Unit) {
    // The index is not keyed on the list, so it carries over while this viewer stays in the
    // composition.
    val index = remember { mutableIntStateOf(0) }
    // A tap past the last Moment makes getOrNull return null; close runs and nothing else is
    // drawn.
    val moment = moments.getOrNull(index.intValue) ?: return close()
    val id = moment.optString("id")
    // Only the author gets the Views button; the comparison is with the signed-in user id.
    val own = moment.optInt("user_id") == model.app.session.userId
    val scope = rememberCoroutineScope()
    val error = remember { mutableStateOf<String?>(null) }
    val deleteError = remember { mutableStateOf("") }
    val paused = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    val deleting = remember { mutableStateOf(false) }
    val viewers = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val viewersRequest = remember { mutableStateOf<String?>(null) }
    var showViewers by remember { mutableStateOf(false) }
    var actions by remember { mutableStateOf(false) }
    var person by remember { mutableStateOf<JSONObject?>(null) }
    var sharing by remember { mutableStateOf(false) }
    var reporting by remember { mutableStateOf(false) }
    // Keyed on the id, this runs once for each Moment shown, and only for ids not yet in the seen
    // set passed in.
    LaunchedEffect(id) { if (id !in seen) onSeen(id) }
    Dialog(close, DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        // A tap anywhere on the black backdrop moves to the next Moment unless paused; the menu
        // and sheets set paused so a tap inside them does not skip ahead.
        Box(Modifier.fillMaxSize().background(Color.Black).systemBarsPadding().clickable { if (!paused.value) index.intValue += 1 }) {
            // A photo is drawn only while it is still active on the server clock; an expired or
            // unparseable expiry leaves just the caption and header.
            if (moment.optString("kind") == "photo" && momentIsActive(moment.optString("expires_at"), System.currentTimeMillis(), serverOffset)) {
                // The photo goes through the shared cached loader with a valid_until from
                // momentCacheDeadline, so its cached copy carries a deadline.
                CachedPhoto(json("preview_url" to moment.optString("media_url"), "media_version" to moment.optString("media_version"), "mime_type" to moment.optString("mime_type"), "valid_until" to momentCacheDeadline(moment, serverOffset)), model, Modifier.fillMaxSize(), ContentScale.Fit, Alignment.Center)
            }
            // A blank caption, or one stored as the text "null", is not shown.
            moment.optString("caption").takeUnless { it.isBlank() || it == "null" }?.let {
                // A text Moment's caption is the content, so it is centred; on media it sits at
                // the bottom.
                Text(it, Modifier.align(if (moment.optString("kind") == "text") Alignment.Center else Alignment.BottomCenter).padding(24.dp), color = Color.White, style = MaterialTheme.typography.titleLarge)
            }
            Row(Modifier.align(Alignment.TopStart).fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("${moment.optString("name")} · ${moment.optString("created_at").conversationAge()}", Modifier.weight(1f), color = Color.White)
                // Opening the menu pauses taps; only the sheet's dismiss and the closing of what
                // it opens clear the pause.
                IconButton({ actions = true; paused.value = true }) { Icon(PhIcons.Default.moreVert, copyText("More"), tint = Color.White) }
                IconButton(close) { Icon(PhIcons.Regular.close, copyText("Close"), tint = Color.White) }
            }
            Column(Modifier.align(Alignment.BottomStart).padding(16.dp)) {
                if (own) TextButton({
                    // viewersRequest is set to this id before loadViewers runs and is passed to
                    // it; the list dialog below waits until it is null again.
                    viewersRequest.value = id
                    showViewers = true
                    scope.launch { model.loadViewers(id, moments, index, viewers, error, viewersRequest) }
                }) { Icon(PhIcons.Default.visibility, null, tint = Color.White); Text(copyText("Views"), color = Color.White) }
                error.value?.let { Text(it, color = Color.White) }
                deleteError.value.takeIf { it.isNotBlank() }?.let { Text(it, color = Color.White) }
            }
        }
        // The list dialog shows only once a load has cleared viewersRequest, with LocalLanguage
        // set to the current UI language.
        if (showViewers && viewersRequest.value == null) CompositionLocalProvider(LocalLanguage provides UiLanguages.current) {
            UpdateViewers(viewers.value, model, "default") { showViewers = false }
        }
        // Every action first closes the sheet. Profile and more both open the same person sheet,
        // built from the Moment's user fields.
        if (actions) MomentActionSheet(
            moment, null, model,
            profile = { actions = false; person = json("id" to moment.optInt("user_id"), "name" to moment.optString("name"), "avatar_url" to moment.optString("avatar_url")) },
            more = { actions = false; person = json("id" to moment.optInt("user_id"), "name" to moment.optString("name"), "avatar_url" to moment.optString("avatar_url")) },
            share = { actions = false; sharing = true },
            report = { actions = false; reporting = true },
            mute = { actions = false; scope.launch { model.muteAndDismiss(moment, close, error, paused) } },
            delete = { actions = false; confirmDelete.value = true },
            dismiss = { actions = false; paused.value = false },
        )
        // Each sheet opened from the menu clears paused when it closes, so taps advance again.
        person?.let { PersonProfile(it, model.state.value, model) { person = null; paused.value = false } }
        if (sharing) PersonalShareSheet("moments/$id/share", model) { sharing = false; paused.value = false }
        if (reporting) PersonalReportSheet("moment", id, model) { reporting = false; paused.value = false }
        // Cancelling or dismissing the dialog also resumes taps.
        if (confirmDelete.value) AlertDialog(
            onDismissRequest = { confirmDelete.value = false; paused.value = false },
            title = { Text(copyText("Delete this Moment?")) },
            confirmButton = {
                TextButton({
                    // deleting disables the Delete button, so a second tap cannot start a second
                    // delete while one runs.
                    deleting.value = true
                    // A fresh set with only this id is passed as the selection, so the delete
                    // touches only the Moment on screen.
                    scope.launch { deleteSelectedMoments(model, moments, close, mutableStateOf(setOf(id)), deleteError, confirmDelete, paused, deleting) }
                }, enabled = !deleting.value) { Text(copyText("Delete")) }
            },
            dismissButton = { TextButton({ confirmDelete.value = false; paused.value = false }) { Text(copyText("Cancel")) } },
        )
    }
}

/**
 * The Moment composer: a text update, or a photo or video (trimmed to the limit) with optional
 * audio for a photo. Media is uploaded first, then "Share update" publishes it.
 */
@Composable
private fun MomentComposer(model: InboxModel, state: InboxState, activity: MainActivity, dismiss: () -> Unit) {
    // The owner id is read when the composer opens and is the one passed to publishMoment.
    val owner = model.app.session.userId
    val context = LocalContext.current
    val composerState = model.state.collectAsState()
    val transfers by model.app.transfers.state.collectAsState()
    val textUpdate = remember { mutableStateOf(true) }
    val uri = remember { mutableStateOf<Uri?>(null) }
    val isVideo = remember { mutableStateOf(false) }
    val photos = remember { mutableStateOf<List<Uri>>(emptyList()) }
    val videoStart = remember { mutableLongStateOf(0L) }
    val videoLength = remember { mutableLongStateOf(0L) }
    val videoDuration = remember { mutableLongStateOf(0L) }
    val audioUri = remember { mutableStateOf<Uri?>(null) }
    val audioStart = remember { mutableLongStateOf(0L) }
    // Audio starts at the 15-second maximum that the audio pick clamps to.
    val audioLength = remember { mutableLongStateOf(15_000L) }
    val audioDuration = remember { mutableLongStateOf(0L) }
    val caption = remember { mutableStateOf("") }
    val audience = remember { mutableStateOf("followers") }
    val allowSave = remember { mutableStateOf(false) }
    val reactions = remember { mutableStateOf(true) }
    val background = remember { mutableStateOf("indigo") }
    // Lifespan stays at 24 hours; nothing in this composer changes it.
    val lifespan = remember { mutableIntStateOf(24) }
    val selected = remember { mutableStateOf<Set<Int>>(emptySet()) }
    val stagedUploads = remember { mutableStateMapOf<String, String>() }
    // preparedClips is a plain map, not snapshot state: it keeps prepared files across
    // recompositions without causing redraws.
    val preparedClips = remember { mutableMapOf<String, File>() }
    val preparingAudio = remember { mutableStateOf(false) }
    val transfer = remember { mutableStateOf<UploadProgress?>(null) }
    // stagedSelection holds the selectionKey of the last upload; a match means the current pick is
    // already staged.
    val stagedSelection = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val publishError = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val sharingJob = remember { mutableStateOf<Job?>(null) }
    val completedUploads = remember { mutableStateListOf<String>() }
    val uploadIds = remember { mutableStateMapOf<String, String>() }
    val published = remember { mutableStateOf(false) }
    val publishing = remember { mutableStateOf(false) }
    // One random client id per composer opening, given to publishMoment.
    val textClient = remember { mutableStateOf(UUID.randomUUID().toString()) }
    val scope = rememberCoroutineScope()
    // The longer-updates extra lengthens a video Moment to 80 or 120 seconds.
    val videoLimit = statusVideoLimit(extraOn(state.extras, "longer-updates"), extra(state.extras, "longer-updates").optString("seconds"))
    // Returns the length the metadata reports, or 0 when it can't be read; the retriever is
    // released even when reading fails.
    fun duration(source: Uri): Long = runCatching {
        MediaMetadataRetriever().run { try { setDataSource(context, source); extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong() ?: 0L } finally { release() } }
    }.getOrDefault(0L)
    // A cancelled pick returns null and leaves the current selection as it was.
    val pickMedia = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { picked ->
        picked ?: return@rememberLauncherForActivityResult
        scope.launch {
            // The content MIME type decides video or photo; an unknown type counts as a photo.
            val video = context.contentResolver.getType(picked)?.startsWith("video/") == true
            // Only a video has its duration read, off the main thread.
            val total = if (video) withContext(Dispatchers.IO) { duration(picked) } else 0L
            uri.value = picked
            isVideo.value = video
            // A photo becomes a one-item photos list; a video clears it.
            photos.value = if (video) emptyList() else listOf(picked)
            videoDuration.longValue = total
            videoStart.longValue = 0L
            // The trim starts at 0 and is capped at videoLimit in the same unit as the duration: a
            // 95,000 clip with an 80,000 limit keeps 0 to 80,000.
            videoLength.longValue = total.coerceAtMost(videoLimit)
            // Picking media leaves text mode, so the caption label and the Share rules switch to
            // media.
            textUpdate.value = false
        }
    }
    val pickAudio = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { picked ->
        picked ?: return@rememberLauncherForActivityResult
        scope.launch {
            audioDuration.longValue = withContext(Dispatchers.IO) { duration(picked) }
            audioStart.longValue = 0L
            // Audio is clamped to 5 to 15 seconds: 3,000 ms becomes 5,000, 40,000 becomes 15,000,
            // and an unreadable 0 becomes 5,000.
            audioLength.longValue = audioDuration.longValue.coerceIn(5_000L, 15_000L)
            audioUri.value = picked
        }
    }
    // Any change to the media, the photos or either trim gives a new key, so a selection that was
    // already uploaded needs uploading again.
    val selectionKey = listOf(uri.value, photos.value, audioUri.value, videoStart.longValue, videoLength.longValue, audioStart.longValue, audioLength.longValue).toString().hashCode().toString()
    // A text update with no audio never uploads; otherwise the Upload button shows until this
    // exact selection has been staged.
    val needsUpload = (!textUpdate.value || audioUri.value != null) && stagedSelection.value != selectionKey
    // Dismissing cancels any running upload before closing.
    StableBottomSheet({ sharingJob.value?.cancel(); dismiss() }) {
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(copyText("New Moment"), style = MaterialTheme.typography.titleMedium)
            // The caption is cut to 700 characters as it is typed.
            OutlinedTextField(caption.value, { caption.value = it.take(700) }, Modifier.fillMaxWidth(), label = { Text(copyText(if (textUpdate.value) "Your update" else "Caption")) })
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton({ pickMedia.launch("*/*") }, enabled = !busy.value) { Text(copyText("Photo or video")) }
                // Added audio is offered only for photos and text updates, not for a video.
                if (!isVideo.value) OutlinedButton({ pickAudio.launch("audio/*") }, enabled = !busy.value) { Text(copyText("Add audio")) }
            }
            uri.value?.let { source ->
                if (isVideo.value) StatusVideoPicker(source, videoDuration.longValue, videoStart.longValue, videoLength.longValue, videoLimit, model) { start, length ->
                    videoStart.longValue = start
                    videoLength.longValue = length
                } else Text(copyText("Photo selected"))
                // Removing media returns to a text update; chosen audio stays.
                TextButton({ uri.value = null; photos.value = emptyList(); isVideo.value = false; textUpdate.value = true }) { Text(copyText("Remove media")) }
            }
            audioUri.value?.let { source ->
                StatusAudioPicker(source, audioDuration.longValue, audioStart.longValue, audioLength.longValue, model, { start, length ->
                    audioStart.longValue = start
                    audioLength.longValue = length
                }, { audioUri.value = null })
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf("followers" to "Followers", "everyone" to "Everyone").forEach { (key, label) ->
                    FilterChip(audience.value == key, { audience.value = key }, { Text(copyText(label)) })
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(copyText("Allow others to save"), Modifier.weight(1f))
                Switch(allowSave.value, { allowSave.value = it })
            }
            transfer.value?.let { Text(copyText(it.stage), style = MaterialTheme.typography.labelMedium) }
            (error.value ?: publishError.value.ifBlank { null })?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // busy disables both pickers and both buttons, and the job is kept so dismissing the
            // sheet can cancel it.
            if (needsUpload) Button({
                busy.value = true
                error.value = null
                sharingJob.value = scope.launch {
                    uploadMomentMedia(isVideo.value, videoLimit, preparedClips, model, selectionKey, activity, stagedUploads, textUpdate, preparingAudio, uri,
                        videoStart, videoLength, videoDuration, audioUri, audioStart, audioLength, transfer, photos, stagedSelection, error, busy, sharingJob)
                }
            }, Modifier.fillMaxWidth(), enabled = !busy.value) { Text(copyText("Upload media")) }
            else Button({
                // publishing disables Share while the publish runs.
                publishing.value = true
                publishError.value = ""
                // The draft is a JSON snapshot of caption, audience, save permission and lifespan
                // taken at the tap.
                val draft = json("caption" to caption.value, "audience" to audience.value, "allow_save" to allowSave.value, "lifespan_hours" to lifespan.intValue).toString()
                scope.launch {
                    // Only transfers whose path is "moment-media" are handed to publishMoment with
                    // the staged uploads.
                    publishMoment(model, draft, owner, stagedUploads, transfers.filter { it.optString("path") == "moment-media" }, dismiss, lifespan, textUpdate, caption, audience,
                        allowSave, reactions, composerState, background, selected, audioLength, audioUri, textClient, completedUploads, uploadIds, published, stagedSelection, publishError, publishing)
                }
            }, Modifier.fillMaxWidth(), enabled = !publishing.value && !busy.value && (caption.value.isNotBlank() || !textUpdate.value)) { Text(copyText("Share update")) }
        }
    }
}
