/*
 * Shows the open chat: a header, a themed, scrolling message list, and the composer with its
 * extras and sheets. `ChatThread` keeps per-chat state under `remember(id)`, so opening another
 * chat starts from fresh selection, sticker, fade and naming state. Several effects run beside the
 * layout: one asks for older pages when the top of the list shows, one applies `ChatScrollPolicy`
 * after each change at the list's end, one works out newly arrived stickers, and one refreshes
 * queued rows on each outbox run. `ChatBubble` draws one message and hands the shared selection,
 * Assist and sticker state to `ThreadMessageContent`.
 */
package tz.co.julio.replica

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.work.WorkManager
import coil.compose.AsyncImage
import org.json.JSONObject

/**
 * The open conversation: its messages, oldest first, with older pages loaded at the top, and the
 * composer, whose text is kept as a draft per chat and account.
 */
@Composable
internal fun ChatThread(model: InboxModel, state: InboxState) {
    // With no active chat, nothing is drawn and none of the effects below start.
    val id = state.active ?: return
    val owner = model.app.session.userId
    BackHandler(onBack = model::back)
    // What the message contents hand on: the message held for its actions, the one for Assist, and
    // the stickers that newly arrived, which play their effect once.
    val selected = remember(id) { mutableStateOf<JSONObject?>(null) }
    val assistMessage = remember(id) { mutableStateOf<JSONObject?>(null) }
    // These are message ids whose sticker effect should play. `stickers` below works out which ids
    // are new, and the new ids are added here.
    val stickerArrivals = remember(id) { mutableStateOf(emptySet<Int>()) }
    val stickers = remember(id) { StickerArrivalTracker() }
    val voice = rememberVoiceNote(model, id)
    // The draft is stored under the chat id, its topic and the account, so each topic and each
    // account keeps its own text.
    val text = rememberComposerDraft(model, composerDraftKey("data", id, state.topic), owner)
    val list = rememberLazyListState()
    // A message deleted for everyone is hidden while its undo window lasts.
    val timeline = state.messages.filter { it.optInt("id") != state.deletion?.optInt("message_id") }.map { ChatTimelineEntry(it) }
    // This policy holds its own memory of earlier list states and is replaced when the chat
    // changes.
    val policy = remember(id) { ChatScrollPolicy() }
    var savedOnly by remember(id) { mutableStateOf(false) }
    var scheduledOpen by remember { mutableStateOf(false) }
    var backgroundOpen by remember { mutableStateOf(false) }
    var detailsOpen by remember(id) { mutableStateOf(false) }
    // The next message's lifespan, chosen in the Fade sheet from the composer's Fade button.
    var fade by remember(id) { mutableStateOf<JSONObject?>(null) }
    var fadeOpen by remember { mutableStateOf(false) }
    // In a direct chat, the other person and the name this account gave them.
    val person = state.thread?.takeIf { it.optString("type") == "direct" }?.optJSONArray("members")?.objects()?.firstOrNull { it.optInt("id") != owner }
    val named = remember(id) { mutableStateOf<JSONObject?>(null) }
    val editName = remember(id) { mutableStateOf(false) }
    // The theme chosen for this chat, or for all chats, drawn behind the messages.
    val appearance by model.app.session.appearanceChanges.collectAsStateWithLifecycle()
    // This is worked out again when the chat, the account or an appearance emission changes, so a
    // new theme shows without reopening the chat.
    val theme = remember(id, owner, appearance) { model.app.session.effectiveChatTheme(null, wallpaperKey("data", id)) }
    // The thread is the stage of its stickers' effects; a dropped sticker flies from the header.
    StickerMotionHost(id) { Column(Modifier.fillMaxSize()) {
        val stage = LocalStickerStage.current
        // The stage may be null. When it is not, it gets the header's centre in window
        // coordinates, which is the point a dropped sticker flies from.
        Row(Modifier.fillMaxWidth().padding(4.dp).onGloballyPositioned { stage?.header = it.boundsInWindow().center }, verticalAlignment = Alignment.CenterVertically) {
            IconButton(model::back) { Icon(PhIcons.regular.arrowBack, copyText("Back")) }
            state.thread?.takeIf { it.optString("type") == "group" }?.let { GroupPhoto(model, it) }
            // A name this account gave the contact takes precedence over the chat's own name.
            Text(named.value?.optString("display_name") ?: state.thread?.optString("name").orEmpty(), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            if (person != null) IconButton({ editName.value = true }) { Icon(PhIcons.regular.edit, copyText("Set your own name for this contact")) }
            IconButton({ backgroundOpen = true }) { Icon(PhIcons.regular.palette, copyText("Chat background")) }
            if (state.thread?.optString("type") == "group") IconButton({ detailsOpen = true }) { Icon(PhIcons.regular.groups, copyText("Group details")) }
            ChatCallButtons(model)
        }
        GroupJoinNotice(state)
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // The theme image is drawn first, then the photo wallpaper, then the list, so each
            // later layer covers the one before.
            theme?.let { AsyncImage(localChatTheme(it), null, Modifier.fillMaxSize().alpha(chatThemeOpacity(it, state.dark)), contentScale = ContentScale.Crop) }
            LocalPhotoWallpaper(model, wallpaperKey("data", id))
            LazyColumn(Modifier.fillMaxSize(), list, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Rows are keyed by the entry's key, so they keep their state as pages are added
                // above them. The `!!` requires every entry to carry its message.
                items(timeline, key = { it.key }) { entry -> ChatBubble(model, state, entry.message!!, selected, assistMessage, stickerArrivals) }
            }
        }
        // A scheduled message leaves the composer and shows in the list of scheduled ones.
        val scheduled = { text.value = ""; scheduledOpen = true }
        // The Sparks extras turned on for this account show their buttons above the composer.
        MessageExtras(model, id, text.value, listOf("draft-sync", "scheduled-messages").filter { extraOn(state.extras, it) }, !state.offline, { text.value = it }, scheduled)
        if (state.thread?.optString("type") == "group") ChatPolls(model, state, id)
        ChatThreadActions(model, state, selected, text)
        ComposerMedia(model, state, id)
        VoiceNoteDraft(model, voice, id)
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            QuickReplies(model, state.offline, text.value, id, state.thread != null, savedOnly, { savedOnly = !savedOnly }, { text.value = it }, scheduled) {
                // A quick reply fills a blank composer. Otherwise it goes on the end after one
                // space: "See you  " plus "later" gives "See you later".
                text.value = if (text.value.isBlank()) it else text.value.trimEnd() + " " + it
            }
            ComposerAttach(model, state, id)
            IconButton({ fadeOpen = true }) { Icon(PhIcons.Default.Timelapse, copyText("Fade")) }
            OutlinedTextField(text.value, { text.value = it }, Modifier.weight(1f), placeholder = { Text(copyText("Message")) })
            // The Send button shows only when `composerAction` picks SEND for the recording, text
            // and attachment state; otherwise the voice-note button takes its place.
            if (composerAction(voice.recording, text.value, state.attachment != null, state.album.isNotEmpty()) == ComposerAction.SEND) {
                // This sends the trimmed text with the reply id (null when not replying) and the
                // chosen fade, then clears both, so a fade applies to one message only.
                IconButton({ model.send(text.value.trim(), reply = state.reply?.optInt("id"), fade = fade); text.value = ""; fade = null }) {
                    Icon(PhIcons.regular.send, copyText("Send"))
                }
            } else VoiceNoteButton(model, voice)
        }
    } }
    if (scheduledOpen) ScheduledMessagesSheet(model) { scheduledOpen = false }
    if (detailsOpen) GroupDetails(model, state, id) { detailsOpen = false }
    if (fadeOpen) FadeSheet(state, model, fade, { fade = it }) { fadeOpen = false }
    FadeFinishOverChat(model, state)
    if (backgroundOpen) StableBottomSheet({ backgroundOpen = false }) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text(copyText("Chat background"), style = MaterialTheme.typography.titleLarge)
            AllChatsAppearance(model, wallpaperKey("data", id))
        }
    }
    if (editName.value && person != null) ContactNameDialog(model, person, named, editName)
    // The top of the list asks for the page before it.
    LaunchedEffect(id, list) { snapshotFlow { list.firstVisibleItemIndex == 0 && list.layoutInfo.totalItemsCount > 0 }.collect(TopReachedCollector<Boolean>(model)) }
    // This reruns when the last entry's tail or the entry count changes, such as a new message, an
    // edit at the end or an older page coming in.
    LaunchedEffect(timeline.lastOrNull()?.tail, timeline.size) {
        // This takes the last visible row, or 0 before layout. With 50 entries, row 48 or later
        // counts as near the end, since 48 >= 50 - 2.
        val last = list.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
        // This reads the unfiltered message list, so a message hidden for deletion can still
        // decide whether the latest one is the owner's.
        val mine = state.messages.lastOrNull()?.optInt("sender_id") == owner
        when (policy.observe(timeline.lastOrNull()?.tail, timeline.size, state.historyLoading, last >= timeline.size - 2, mine, savedOnly, list.isScrollInProgress)) {
            ChatScrollAction.POSITION -> list.scrollToItem(timeline.size)
            ChatScrollAction.FOLLOW -> scrollTimelineToEnd(list, timeline)
            ChatScrollAction.NONE -> Unit
        }
    }
    LaunchedEffect(state.messages, state.historyLoading) {
        // A missing sequence becomes Int.MAX_VALUE. A message counts as a sticker only when its
        // sticker_id is not blank and not the text "null", which `optString` returns for a JSON
        // null.
        val arrivals = state.messages.map { StickerArrival(it.optInt("id"), it.optInt("sequence", Int.MAX_VALUE), it.optInt("sender_id"), it.optString("sticker_id").let { s -> s.isNotBlank() && s != "null" }, it.optString("sticker_id")) }
        // The tracker is told it may report arrivals only once the thread is loaded and no older
        // page is loading.
        stickerArrivals.value += stickers.observe(arrivals, state.thread != null && !state.historyLoading, owner)
    }
    // The outbox's runs change what the queued rows say (sending, failed).
    LaunchedEffect(id, owner) { WorkManager.getInstance(model.app).getWorkInfosForUniqueWorkFlow("replica-outbox:$owner").collect { model.showQueue(id) } }
}

/**
 * Draws one message as a bubble on the right when the owner sent it and on the left otherwise. It
 * works out whether a fade has expired using the server-adjusted clock, and hides an unexpired
 * fading message while offline. A long press stores the message in `selected`, and all content,
 * including sculpt stickers, image detection and the sticker-effect setting, is drawn by
 * `ThreadMessageContent`.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ChatBubble(model: InboxModel, state: InboxState, message: JSONObject, selected: MutableState<JSONObject?>, assistMessage: MutableState<JSONObject?>, stickerArrivals: MutableState<Set<Int>>) {
    val mine = message.optInt("sender_id") == model.app.session.userId
    val media = message.optJSONArray("resources")?.objects().orEmpty()
    // The server clock offset is added so the fade's expiry is judged by server time, not by this
    // phone's clock.
    val expired = fadeExpired(message, System.currentTimeMillis() + model.api.serverClockOffset)
    // A temporary message is not shown from this phone's copy while offline.
    val hiddenTemporary = state.offline && message.optJSONObject("fade") != null && !expired
    // Sculpt stickers stand alone, without the bubble's inset.
    val sculptOnly = message.optString("sticker_id") in sculptStickers
    // This is per bubble and per composition, and it is shared with the content for its forward
    // gesture.
    val forwardGesture = remember { mutableStateOf(false) }
    // The sticker-effects extra's settings, whose effect name falls back to "off" when none is
    // set.
    val motion = extra(state.extras, "sticker-effects")
    Box(Modifier.fillMaxWidth().padding(horizontal = 12.dp), contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart) {
        // A long press opens the message's actions.
        Surface(Modifier.widthIn(max = 320.dp).combinedClickable(onLongClick = { selected.value = message }) {}, RoundedCornerShape(16.dp), if (mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant) {
            ThreadMessageContent(
                sculptOnly, media.any { it.optString("mime_type").startsWith("image/") }, message, model, state.thread?.optString("type") == "group", mine,
                expired, hiddenTemporary, media, selected, state, assistMessage, motion.optString("effect", "off"), motion, stickerArrivals, forwardGesture,
            )
        }
    }
}
