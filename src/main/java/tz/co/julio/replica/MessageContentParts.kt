package tz.co.julio.replica

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * One attachment of a message, drawn by its type: photos (tap for full screen), videos, voice notes,
 * and any other file as a named row. onOpen is the long press on a photo and the tap on a file row.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Attachment(file: JSONObject, model: InboxModel, photo: Boolean = false, onOpen: (() -> Unit)? = null) {
    val mime = file.optString("mime_type")
    when {
        mime.startsWith("image/") -> {
            var full by remember(file.optString("id")) { mutableStateOf(false) }
            // A photo message shows its photo larger than a photo attached among other files.
            CachedPhoto(file, model, Modifier.fillMaxWidth().height(if (photo) 240.dp else 160.dp).clip(RoundedCornerShape(12.dp))
                .combinedClickable(onClickLabel = copyText("View photo"), onLongClick = onOpen) { full = true })
            if (full) FullScreenPhoto(file, model) { full = false }
        }
        mime.startsWith("video/") -> {
            val context = LocalContext.current
            val scope = rememberCoroutineScope()
            val saving = remember { mutableStateOf(false) }
            val pendingExport = remember { mutableStateOf<Uri?>(null) }
            // Before Android 10 the download waits here for the place the person picks.
            val picker = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(mime)) { chosen ->
                val source = pendingExport.value.also { pendingExport.value = null }
                if (source != null && chosen != null) scope.launch {
                    runCatching { exportMedia(context, source, file.optString("title", "Replica-media"), mime, model.app, chosen) }
                        .onSuccess { model.notice("File saved.") }.onFailure { model.notice(userMessage(it)) }
                }
            }
            // Saving is offered as the message's Save action is: for a ready file the sender lets be kept.
            CachedVideo(file, model, onSave = if (file.optBoolean("download_ready") && file.optBoolean("saving_allowed", true)) {
                { if (!saving.value) scope.launch { saveRenderedAttachment(model, context, file, mime, picker, saving, pendingExport) } }
            } else null)
        }
        mime.startsWith("audio/") -> OfflineAudioPlayer(file.optString("preview_url"), model)
        else -> Row(
            Modifier.clip(RoundedCornerShape(12.dp)).clickable(enabled = onOpen != null) { onOpen?.invoke() }.padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(PhIcons.regular.description, null, Modifier.size(24.dp))
            Text(file.optString("title", copyText("Attachment")), maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
            // The button after the name opens the file in the document workspace.
            var workspace by remember(file.optString("id")) { mutableStateOf(false) }
            IconButton({ workspace = true }) { Icon(PhIcons.Regular.OpenInNew, copyText("Open document"), Modifier.size(20.dp)) }
            if (workspace) ChatDocumentWorkspace(file, model) { workspace = false }
        }
    }
}

/** The link previews the server made for a message's links; a tap opens the link. */
@Composable
fun RichLink(message: JSONObject, model: InboxModel) {
    val context = LocalContext.current
    for (preview in message.optJSONArray("link_previews")?.objects().orEmpty()) {
        val url = preview.optString("url")
        Surface(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable {
                runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            },
            color = MaterialTheme.colorScheme.surfaceContainerHigh,
        ) {
            Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                if (preview.optString("image_url").isNotBlank()) {
                    CachedPhoto(json("preview_url" to preview.optString("image_url"), "media_version" to preview.optString("image_version"), "mime_type" to "image/*"), model, Modifier.fillMaxWidth().height(140.dp))
                }
                Text(preview.optString("title").takeUnless { it.isBlank() || it == "null" } ?: url, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall)
                Text(Uri.parse(url).host.orEmpty(), style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/** A Together plan shared in the chat; a tap opens Together. */
@Composable
fun TogetherPlanCard(message: JSONObject, model: InboxModel) {
    val plan = message.optJSONObject("together_plan") ?: return
    Surface(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable { model.setTogetherHubOpen(true) },
        color = MaterialTheme.colorScheme.secondaryContainer,
    ) {
        Column(Modifier.padding(10.dp)) {
            Text(copyText("Together"), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
            Text(plan.optString("title"), style = MaterialTheme.typography.titleSmall)
        }
    }
}

/** A moment shows until its expiry, read on the server's clock; one without a readable expiry does not. */
fun momentIsActive(expiresAt: String, now: Long, serverOffset: Long): Boolean =
    runCatching { ServerTime.instant(expiresAt).toEpochMilli() > now + serverOffset }.getOrDefault(false)
