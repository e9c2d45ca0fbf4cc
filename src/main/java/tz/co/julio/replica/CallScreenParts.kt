/*
 * Shared Compose pieces for the call screen and the chat. They cover a room's video track drawn in
 * a renderer, clickable list rows, look tiles tinted by a colour matrix, a gradient read from JSON
 * hex colours, a sheet that posts a plan to a conversation, an audio profile list, and call
 * buttons that ask for permissions first. None of them keeps state outside its own composition;
 * each reads from or writes to the InboxModel it is given. The video view draws only while the
 * model's calls have a room, because the room prepares every renderer before a track is added.
 */
package tz.co.julio.replica

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.activity.compose.LocalActivity
import androidx.lifecycle.viewModelScope
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.track.VideoTrack
import java.util.UUID
import kotlinx.coroutines.launch
import livekit.org.webrtc.RendererCommon
import org.json.JSONArray
import org.json.JSONObject

// Pieces the call screen and its sheets share.

/** A room's video track drawn in a renderer the room set up; the caller may keep the renderer. */
@Composable
fun TrackView(track: VideoTrack, model: InboxModel, modifier: Modifier, contain: Boolean, onRenderer: ((TextureViewRenderer) -> Unit)? = null) {
    // Without a room there is nothing to prepare the renderer with, so nothing is drawn and the
    // effect below is never set up.
    val room = model.app.calls.room ?: return
    // Holds the view once the factory has made it, so the effect below can key on it and run again
    // when it appears.
    val renderer = remember { mutableStateOf<TextureViewRenderer?>(null) }
    // The factory runs once per view: the room initialises the renderer before any track is added,
    // and the caller receives the same view through onRenderer.
    AndroidView({ context -> TextureViewRenderer(context).also { room.initVideoRenderer(it); renderer.value = it; onRenderer?.invoke(it) } }, modifier) {
        // The update block runs on recomposition, so changing contain switches between fit
        // (letterboxed) and fill (cropped) without making a new view.
        it.setScalingType(if (contain) RendererCommon.ScalingType.SCALE_ASPECT_FIT else RendererCommon.ScalingType.SCALE_ASPECT_FILL)
    }
    // Keyed on both values, so either a new track or the newly made view re-attaches; on the first
    // composition the view is still null and nothing is attached.
    DisposableEffect(track, renderer.value) {
        val view = renderer.value ?: return@DisposableEffect onDispose {}
        track.addRenderer(view)
        // The engine detaches every renderer when the call ends.
        model.app.calls.attachVideo(view) { track.removeRenderer(view) }
        // Runs when the view leaves composition, or before the effect runs again for a new track
        // or view.
        onDispose { model.app.calls.detachVideo(view) }
    }
}

@Composable
fun ActionItem(icon: ImageVector, label: String, onClick: () -> Unit) {
    // The label goes through copyText before display; the icon has no content description of its
    // own.
    ListItem(headlineContent = { Text(copyText(label)) }, leadingContent = { Icon(icon, null) }, modifier = Modifier.clickable(onClick = onClick))
}

/** The looks offered as tiles, by name. */
fun appearanceChoices(vararg names: String): List<JSONObject> = names.map { json("portrait" to it, "label" to CameraLooks.get(it).label) }

/** A look's tile: the preview (the camera's frame or the avatar) graded with the look. */
@Composable
fun AppearanceEffectTile(item: JSONObject, selected: Boolean, highResolutionPreview: Bitmap?, avatarKey: String, onClick: () -> Unit) {
    // The item's portrait key selects the look whose colour matrix tints the preview; the label
    // comes from the item, as set by appearanceChoices.
    val look = CameraLooks.get(item.optString("portrait"))
    Column(Modifier.clickable(onClick = onClick), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // An unselected tile gets a 0 dp transparent border, so selection only adds an outline and
        // every tile stays 88 dp.
        Box(Modifier.size(88.dp).clip(RoundedCornerShape(16.dp)).background(MaterialTheme.colorScheme.surfaceVariant)
            .border(if (selected) 3.dp else 0.dp, if (selected) MaterialTheme.colorScheme.primary else Color.Transparent, RoundedCornerShape(16.dp))) {
            // The key names whose picture this is, so a new avatar draws afresh.
            val bitmap = remember(avatarKey, highResolutionPreview) { highResolutionPreview?.asImageBitmap() }
            // With no preview bitmap the tile stays an empty surface-coloured square; otherwise
            // the picture is cropped to fill it and passed through the look's 4x5 colour matrix.
            if (bitmap != null) Image(bitmap, null, Modifier.size(88.dp), contentScale = ContentScale.Crop, colorFilter = ColorFilter.colorMatrix(androidx.compose.ui.graphics.ColorMatrix(look.matrix().array)))
        }
        Text(copyText(item.optString("label")), style = MaterialTheme.typography.labelMedium)
    }
}

/** An extra's gradient: its colours under the key, as hex strings, top to bottom. */
fun JSONObject.expressionBrush(key: String): Brush? {
    // A missing key, or a value that is not an array, gives no brush.
    val colours = optJSONArray(key) ?: return null
    // Each entry is parsed on its own, and one that Color.parseColor rejects is dropped instead of
    // failing the whole gradient: ["#FF0000", "oops", "#0000FF"] keeps two stops.
    val stops = (0 until colours.length()).mapNotNull { runCatching { Color(android.graphics.Color.parseColor(colours.getString(it))) }.getOrNull() }
    // A gradient needs at least two colours, so a single surviving stop also gives null.
    return if (stops.size >= 2) Brush.verticalGradient(stops) else null
}

/**
 * A Together plan written from a message or a call: its title and steps go to the conversation's
 * plans, tied to the call's room.
 */
@Composable
fun TogetherComposer(model: InboxModel, source: JSONObject?, dismiss: () -> Unit, conversation: String?, template: String, callRoom: String?) {
    var title by remember { mutableStateOf("") }
    var steps by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // One id per open sheet, sent as client_id with every attempt, so a retry after an error
    // carries the same id.
    val client = remember { UUID.randomUUID().toString() }
    val scope = rememberCoroutineScope()
    // Dismissing is ignored while a request is in flight.
    StableBottomSheet({ if (!busy) dismiss() }) {
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(copyText("Write together"), style = MaterialTheme.typography.titleLarge)
            // Typing past 160 characters is cut off as it is entered; the steps field below stops
            // at 3,000.
            OutlinedTextField(title, { title = it.take(160) }, Modifier.fillMaxWidth(), label = { Text(copyText("Title")) })
            OutlinedTextField(steps, { steps = it.take(3_000) }, Modifier.fillMaxWidth(), label = { Text(copyText("Steps")) })
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button({
                busy = true
                // Cancellation is rethrown so it is not shown as an error; any other failure is
                // shown under the fields, and busy is cleared either way.
                scope.launch {
                    try {
                        // Steps are one per line, trimmed, with blank lines dropped: "Buy
                        // tickets\n\n  Book hotel " becomes ["Buy tickets", "Book hotel"].
                        val data = json("client_id" to client, "title" to title.trim(), "steps" to JSONArray(steps.lines().map(String::trim).filter(String::isNotBlank)),
                            "kind" to "plan", "template" to template, "call_room" to callRoom)
                        // The source message is linked by its numeric id; optInt gives 0 when the
                        // message has none.
                        if (source != null) data.put("source_message_id", source.optInt("id"))
                        // The button is enabled only with a non-blank conversation, so the path is
                        // built from a real id.
                        model.api.call("conversations/$conversation/plans", "POST", data)
                        // The sheet closes only on success; after a failure it stays open with the
                        // error shown.
                        dismiss()
                    } catch (e: java.util.concurrent.CancellationException) { throw e } catch (e: Exception) { error = userMessage(e) } finally { busy = false }
                }
            }, Modifier.fillMaxWidth(), enabled = !busy && title.isNotBlank() && !conversation.isNullOrBlank()) { Text(copyText("Send to Together")) }
            TextButton(dismiss, enabled = !busy) { Text(copyText("Cancel")) }
        }
    }
}

/** An error's text with a way to dismiss it. */
@Composable
fun ErrorBox(text: String, dismiss: () -> Unit) {
    ListItem(headlineContent = { Text(text, color = MaterialTheme.colorScheme.error) }, trailingContent = { TextButton(dismiss) { Text(copyText("Dismiss")) } })
}

/** The audio profiles: the advanced voice presets only with the noise-profiles extra. */
@Composable
fun AudioProfilePicker(current: String, advanced: Boolean, choose: (String) -> Unit) {
    Column {
        Text(copyText("Audio profile"), style = MaterialTheme.typography.titleMedium)
        // Profiles whose names end in -voice are hidden unless advanced is true. The current
        // profile shows a check, and tapping any row passes its name to choose.
        AudioProfiles.labels.filterKeys { advanced || !it.endsWith("-voice") }.forEach { (name, label) ->
            ListItem(headlineContent = { Text(copyText(label)) }, trailingContent = { if (name == current) Icon(PhIcons.Default.Check, null) }, modifier = Modifier.clickable { choose(name) })
        }
    }
}

/** The chat header's call buttons: the permissions first, then the call is placed. */
@Composable
fun ChatCallButtons(model: InboxModel) {
    // Outside MainActivity the buttons are not drawn.
    val activity = LocalActivity.current as? MainActivity ?: return
    // The call starts on the model's scope, so it is not tied to this composable; a failure goes
    // to model.failure instead of being thrown.
    fun place(kind: String) = model.viewModelScope.launch { runCatching { model.startCall(null, kind) }.onFailure(model::failure) }
    // place runs from the activity's permission callback, so a call is started only after that
    // request completes.
    IconButton({ activity.callPermission { place("audio") } }) { Icon(PhIcons.regular.call, copyText("Audio call")) }
    IconButton({ activity.videoCallPermissions { place("video") } }) { Icon(PhIcons.regular.videocam, copyText("Video call")) }
}
