/*
 * Renders an ongoing call and ties its lifetime to the platform call session, which is started
 * when the screen enters composition and stopped when it leaves. Call data arrives as a CallState
 * snapshot, while inbox extras, room tools and telecom audio endpoints are collected as
 * lifecycle-aware state flows. The body is a header, a stage showing a video grid, a focused track
 * or an avatar placeholder, an optional participant strip, and the control row. Boolean flags held
 * in remembered state decide which bottom sheet is drawn. Some flags are passed as state objects
 * so sheets can switch to one another.
 */
package tz.co.julio.replica

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.core.telecom.CallEndpointCompat
import io.livekit.android.renderer.TextureViewRenderer
import org.json.JSONObject

// Full-screen call UI: video tiles or avatars, call controls and the sheets they open.
@Composable
fun NativeCallScreen(call: CallState, model: InboxModel, activity: MainActivity, minimise: () -> Unit) {
    // Keyed on kind and roomId, so changing either stops the current native call before starting
    // the new one, and leaving composition stops it too.
    DisposableEffect(call.kind, call.roomId) {
        activity.startNativeCall(call)
        onDispose { activity.stopNativeCall() }
    }
    // Back never ends the call here; it only hands control to the minimise callback.
    BackHandler { minimise() }
    val inboxState = model.state.collectAsStateWithLifecycle()
    val inbox by inboxState
    val tools = model.tools.state.collectAsStateWithLifecycle()
    val endpoints = model.app.telecom.endpoints.collectAsStateWithLifecycle()
    val currentEndpoint = model.app.telecom.endpoint.collectAsStateWithLifecycle()
    // The sheets are handed the states themselves, to open and close one another.
    val menuOpen = remember { mutableStateOf(false) }
    var menu by menuOpen
    val audioOpen = remember { mutableStateOf(false) }
    var audio by audioOpen
    var effectsPicker by remember { mutableStateOf(false) }
    val roomToolsOpen = remember { mutableStateOf(false) }
    var roomTools by roomToolsOpen
    val inviteOpen = remember { mutableStateOf(false) }
    var inviteRecipients by inviteOpen
    // Local camera renderer, used to grab a still frame for the effects preview.
    var selfRenderer by remember(call.roomId) { mutableStateOf<TextureViewRenderer?>(null) }
    var lookPreview by remember(call.roomId) { mutableStateOf<Bitmap?>(null) }
    // Restarts whenever the picker opens or closes, the renderer changes or the camera toggles;
    // closing the picker clears the preview so no stale frame is kept.
    LaunchedEffect(effectsPicker, selfRenderer, call.camera) {
        if (!effectsPicker) { lookPreview = null; return@LaunchedEffect }
        // A renderer that throws while grabbing its bitmap is treated like a missing frame, and
        // with the camera off no frame is read at all.
        val highResolution = if (call.camera) runCatching { selfRenderer?.bitmap }.getOrNull() else null
        lookPreview = highResolution
        // Falls back to the user's avatar: avatars.read is tried first and refresh only when it
        // returns null; a byte array that fails to decode leaves the preview null.
        if (lookPreview == null) {
            val avatarUrl = inbox.user?.optString("avatar_url").orEmpty()
            if (avatarUrl.isNotBlank()) {
                lookPreview = (model.app.avatars.read(avatarUrl) ?: model.app.avatars.refresh(avatarUrl))
                    ?.let { bytes -> BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }
            }
        }
    }
    var showConnectedCelebration by remember(call.roomId) { mutableStateOf(false) }
    // Starting from call.connected means a call that is already connected when the screen opens
    // never shows the celebration; only a false-to-true change after opening does.
    var celebratedConnection by remember(call.roomId) { mutableStateOf(call.connected) }
    LaunchedEffect(call.connected) {
        if (call.connected && !celebratedConnection) {
            celebratedConnection = true
            showConnectedCelebration = true
        }
    }
    var focusedIdentity by remember(call.roomId) { mutableStateOf<String?>(null) }
    val recapOpen = remember { mutableStateOf(false) }
    var recap by recapOpen
    val togetherOpen = remember { mutableStateOf(false) }
    var together by togetherOpen
    val experienceSettings = inbox.extras.extra("call-layouts")
    // Uses the peer whose identity matches the tapped one, otherwise the first peer; with no peers
    // it is null, which the stage shows as the call title and avatar.
    val focusedPeer = call.peers.firstOrNull { it.identity?.value == focusedIdentity } ?: call.peers.firstOrNull()
    // Remembered per room and saved layout, so editing the layout setting resets the toggle; audio
    // calls always start with grid off.
    val gridView = remember(call.roomId, experienceSettings.optString("layout")) {
        mutableStateOf(call.kind != "audio" && experienceSettings.optString("layout") == "grid")
    }
    var grid by gridView
    val scope = rememberCoroutineScope()
    val video = call.kind != "audio"
    // Only an OK result that carries an Intent starts screen sharing; a cancelled or empty result
    // does nothing.
    val screenCapture = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val intent = result.data
        if (result.resultCode == Activity.RESULT_OK && intent != null) model.shareScreen(intent)
    }
    val portraitSettings = inbox.extras.extra("call-portraits")
    val portrait = portraitSettings.optString("portrait", "original")
    // Re-apply the saved portrait when the room or the setting changes.
    LaunchedEffect(call.roomId, portrait) {
        // The second condition lets a switch back to "original" still reach the call: with effect
        // "portrait-warm" and setting "original", effect("original") is called.
        if (video && (portrait != "original" || call.effect.startsWith("portrait-"))) model.app.calls.effect(portrait)
    }
    // The custom brush is used only when the extra is switched on and yields a brush; otherwise a
    // surface-to-primary gradient is drawn.
    val callBackground = (if (inbox.extras.extraOn("call-backgrounds")) inbox.extras.extra("call-backgrounds").expressionBrush("background") else null)
        ?: Brush.verticalGradient(listOf(MaterialTheme.colorScheme.surface, MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.30f)))
    Column(Modifier.fillMaxSize().background(callBackground).systemBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = minimise) { Icon(PhIcons.Regular.caretDown, copyText("Keep running")) }
            Column(Modifier.weight(1f)) {
                Text(call.title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                CallClock(call)
            }
            IconButton(onClick = { inviteRecipients = true }, enabled = call.connected) { Icon(PhIcons.Regular.userPlus, copyText("Add people")) }
            IconButton(onClick = { menu = true }) { Icon(PhIcons.Regular.dotsThree, copyText("Call options")) }
        }
        call.error?.let { Text(it, Modifier.padding(horizontal = 20.dp), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        Box(Modifier.weight(1f).fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
            val selfTrack = if (video) model.app.calls.video(model.app.calls.room?.localParticipant) else null
            // With no peers the self camera fills the stage; with peers but no video on the
            // focused one, mainTrack is null and the avatar placeholder is shown instead.
            val mainTrack = if (video) model.app.calls.video(focusedPeer) ?: (if (call.peers.isEmpty()) selfTrack else null) else null
            if (grid && video) {
                LazyVerticalGrid(GridCells.Adaptive(140.dp), modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One extra tile is added for the local user: with 2 peers there are 3 tiles,
                    // and index 2 finds no peer through getOrNull, so it becomes the "You" tile.
                    items(call.peers.size + 1) { index ->
                        val peer = call.peers.getOrNull(index)
                        val track = if (peer == null) selfTrack else model.app.calls.video(peer)
                        // Tapping a tile focuses that peer and leaves the grid; tapping the self
                        // tile stores null, so the focus falls back to the first peer.
                        Box(Modifier.fillMaxWidth().aspectRatio(0.80f).clip(RoundedCornerShape(20.dp)).background(MaterialTheme.colorScheme.surface).clickable { focusedIdentity = peer?.identity?.value; grid = false }, contentAlignment = Alignment.Center) {
                            if (track != null) {
                                // Only the self tile passes a renderer callback, keeping
                                // selfRenderer pointed at the local camera view used for effect
                                // previews.
                                TrackView(track, model, Modifier.fillMaxSize(), experienceSettings.optString("fit") == "contain", if (peer == null) { r -> selfRenderer = r } else null)
                            } else {
                                // Peer metadata is parsed as JSON; null or malformed metadata
                                // throws inside runCatching and yields an empty avatar URL.
                                val portraitAvatar = if (peer == null) inbox.user?.optString("avatar_url").orEmpty()
                                else runCatching { JSONObject(peer.metadata ?: "").optString("avatar_url") }.getOrDefault("")
                                Avatar(portraitAvatar, peer?.name ?: copyText("You"), model, 64)
                            }
                            Text(peer?.name ?: copyText("You"), Modifier.align(Alignment.BottomStart).background(MaterialTheme.colorScheme.surface.copy(alpha = 0.75f)).padding(8.dp), style = MaterialTheme.typography.labelMedium)
                        }
                    }
                }
            } else {
                if (mainTrack != null) {
                    // The renderer callback is passed only when the stage is showing the local
                    // track, comparing by identity rather than equality.
                    TrackView(mainTrack, model, Modifier.fillMaxSize().clip(RoundedCornerShape(28.dp)), experienceSettings.optString("fit") == "contain", if (mainTrack === selfTrack) { r -> selfRenderer = r } else null)
                } else {
                    Column(verticalArrangement = Arrangement.spacedBy(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        val liveAvatar = runCatching { JSONObject(focusedPeer?.metadata ?: "").optString("avatar_url") }.getOrDefault("")
                        // A blank value or the literal text "null" from the metadata is rejected,
                        // then call.avatarUrl is tried, and finally an empty string selects the
                        // person icon.
                        val placeholderAvatar = liveAvatar.takeIf { it.isNotBlank() && it != "null" } ?: call.avatarUrl ?: ""
                        Box(Modifier.size(168.dp).clip(CircleShape), contentAlignment = Alignment.Center) {
                            if (placeholderAvatar.isNotBlank()) Avatar(placeholderAvatar, focusedPeer?.name ?: call.title, model, 168)
                            else Icon(PhIcons.Regular.person, focusedPeer?.name ?: call.title, Modifier.fillMaxSize().background(MaterialTheme.colorScheme.primaryContainer).padding(44.dp), tint = MaterialTheme.colorScheme.onPrimaryContainer)
                        }
                        Text(focusedPeer?.name ?: call.title, style = MaterialTheme.typography.headlineSmall)
                        // Chooses the wording from startedElapsed: any positive value reads as in
                        // the call, zero as still waiting.
                        Text(copyText(if (call.startedElapsed > 0) "In the call" else "Waiting for your people"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
            // The small self-view overlay appears only outside the grid and only when the stage is
            // not already showing the local track, so it is never drawn twice.
            if (!grid && selfTrack != null && selfTrack !== mainTrack) {
                TrackView(selfTrack, model, Modifier.align(Alignment.TopEnd).padding(12.dp).size(100.dp, 136.dp).clip(RoundedCornerShape(20.dp)), true, { r -> selfRenderer = r })
            }
        }
        // The strip of participant avatars is shown only with two or more peers, keyed by sid so
        // each item keeps its state as peers join or leave.
        if (call.peers.size > 1) {
            LazyRow(contentPadding = PaddingValues(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                items(call.peers, key = { it.sid }) { peer ->
                    val peerAvatar = runCatching { JSONObject(peer.metadata ?: "").optString("avatar_url") }.getOrDefault("")
                    Box(Modifier.clickable { focusedIdentity = peer.identity?.value }) { Avatar(peerAvatar, peer.name.orEmpty(), model, 64) }
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 18.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
            // The microphone control is marked selected while muted, the opposite of the camera
            // control, which is marked selected while the camera is on.
            CallControl(if (call.mic) PhIcons.Default.mic else PhIcons.Default.micOff, "Microphone", selected = !call.mic, call.connected) { activity.setNativeCallMicrophone(model, !call.mic) }
            if (video) {
                CallControl(if (call.camera) PhIcons.Default.videocam else PhIcons.Default.videocamOff, "Camera", selected = call.camera, call.connected) { activity.setNativeCallCamera(model, !call.camera) }
            }
            val activeAudio = currentEndpoint.value
            // Shows the speaker icon and selection only when the current endpoint is the speaker;
            // any other endpoint, or none yet, shows the headset.
            CallControl(if (activeAudio?.type == CallEndpointCompat.TYPE_SPEAKER) PhIcons.Default.volumeUp else PhIcons.Default.headset, "Audio", selected = activeAudio?.type == CallEndpointCompat.TYPE_SPEAKER, call.connected) { audio = true }
            // On audio calls this control opens the call menu instead of the effects picker.
            CallControl(if (video) PhIcons.Default.autoAwesome else PhIcons.Default.moreHoriz, if (video) "Effects" else "More", selected = false, call.connected) { if (video) effectsPicker = true else menu = true }
        }
        // Leaving goes through model.app.calls.leave; the native call itself is stopped by the
        // disposal above once this screen leaves composition.
        FilledIconButton(onClick = { model.app.calls.leave() }, modifier = Modifier.align(Alignment.CenterHorizontally).size(64.dp), colors = IconButtonDefaults.filledIconButtonColors(containerColor = Color(0xFFEE6571), contentColor = Color.White)) { Icon(PhIcons.Regular.phoneDisconnect, copyText("End call")) }
        Text(copyText("End call"), Modifier.align(Alignment.CenterHorizontally).padding(top = 6.dp, bottom = 16.dp), style = MaterialTheme.typography.labelMedium)
    }
    // Dismissing clears only the display flag; celebratedConnection stays true, so it does not
    // replay for the same room.
    if (showConnectedCelebration) ReactionCelebration("✓", "halo") { showConnectedCelebration = false }
    // Each sheet is composed only while its flag is true, and each dismiss callback clears that
    // same flag.
    if (menu) StableBottomSheet(onDismiss = { menu = false }) {
        CallMoreSheet(model, call, video, minimise, screenCapture, activity, gridView, tools, menuOpen, inviteOpen, roomToolsOpen, togetherOpen, inboxState, recapOpen)
    }
    if (audio) StableBottomSheet(onDismiss = { audio = false }) {
        CallAudioSheet(model, endpoints, scope, activity, audioOpen, currentEndpoint, inboxState)
    }
    if (effectsPicker) StableBottomSheet(onDismiss = { effectsPicker = false }) {
        // The selection mark reads the saved "portrait" setting, not call.effect, so it reflects
        // the stored choice.
        val settings = inbox.extras.extra("call-portraits")
        val selectedEffect = settings.optString("portrait", "original")
        Column(Modifier.padding(top = 8.dp)) {
            Text(copyText("Portrait"), Modifier.padding(horizontal = 20.dp), style = MaterialTheme.typography.titleMedium)
            Text(copyText("Applied on this device to the preview you send. Change it whenever you like."), Modifier.padding(horizontal = 20.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            // Lays the choices out three per row: the four portrait choices give one row of three
            // and one row of one.
            val appearanceRows = portraitChoices.chunked(3)
            LazyColumn(Modifier.fillMaxWidth(), contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                items(appearanceRows.size) { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        appearanceRows[row].forEach { item ->
                            val name = item.optString("portrait")
                            // The avatar key joins the user id and avatar URL with pipes; with no
                            // user both parts are empty.
                            AppearanceEffectTile(
                                item,
                                name == selectedEffect,
                                highResolutionPreview = lookPreview,
                                avatarKey = "call-effect-subject|${inbox.user?.optString("id").orEmpty()}|${inbox.user?.optString("avatar_url", "").orEmpty()}"
                            ) {
                                // A tap applies the choice straight to the call; the picker stays
                                // open so other choices can be tried.
                                model.app.calls.effect(name)
                            }
                        }
                    }
                }
            }
        }
    }
    if (roomTools) RoomToolsSheet(tools.value, model.tools, activity, close = { roomTools = false })
    if (recap) CallRecapSheet(model, call.roomId, dismiss = { recap = false })
    if (together) TogetherComposer(model, null, { together = false }, model.app.activeCallConversation, "recap", call.roomId)
    if (inviteRecipients) CallInviteSheet(call, model) { inviteRecipients = false }
}

/**
 * Built once at file level; the order given here is the order of the tiles in the picker.
 */
private val portraitChoices = appearanceChoices("original", "background", "focus", "warm")
