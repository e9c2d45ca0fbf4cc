/*
 * Builds the composer's attachment button with its menu, and the strip above the composer that
 * tracks uploads and staged files. Every picker (album, single gallery item, document, camera)
 * passes its URIs to one upload lambda. That lambda starts a MediaUploadRetry for this chat with
 * the current user id and token. ComposerMedia then reads the model's running upload, a failed
 * retry for this chat, and the staged attachment and album, and lets the person cancel, retry or
 * unstage.
 */
package tz.co.julio.replica

import android.Manifest
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.update

/** The composer's paperclip: the attachment menu, whose picks upload into the chat's draft. */
@Composable
internal fun ComposerAttach(model: InboxModel, state: InboxState, id: String) {
    // Null outside MainActivity; pickers then launch directly, and the camera does nothing.
    val activity = LocalContext.current as? MainActivity
    var open by remember { mutableStateOf(false) }
    // A selection uploads for this chat under the session that made it.
    val upload = { uris: List<Uri> ->
        val credential = model.app.session.token
        if (uris.isNotEmpty() && credential != null) model.startMediaUpload(MediaUploadRetry(model.app.session.userId, credential, id, uris, false, emptyList()) {})
    }
    // Several photos or videos at once make an album, with the Media albums extra.
    val album = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(12)) { upload(it) }
    // A cancelled pick returns null and uploads nothing.
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri -> uri?.let { upload(listOf(it)) } }
    val files = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let { upload(listOf(it)) } }
    // The camera writes into this URI, which is kept in state so the result callback knows which
    // file was filled.
    var shot by remember { mutableStateOf<Uri?>(null) }
    // Only a successful capture uploads.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken -> shot?.takeIf { taken }?.let { upload(listOf(it)) } }
    val external = { action: () -> Unit ->
        open = false
        if (activity != null) activity.externalFlow(action) else action()
    }
    IconButton({ open = true }) { Icon(PhIcons.regular.attachFile, copyText("Attach")) }
    // Each choice closes the menu first. Gallery and files launch through the activity's
    // externalFlow when there is an activity. The camera makes a fresh JPEG under the cache's
    // camera folder, exposes it through the app's FileProvider authority, and launches only after
    // the camera permission.
    if (open) ChatAttachmentMenu(
        gallery = {
            external {
                val request = PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)
                // With media-albums on, up to 12 items can be picked at once; otherwise only one.
                if (extraOn(state.extras, "media-albums")) album.launch(request) else gallery.launch(request)
            }
        },
        camera = {
            open = false
            val photo = File(model.app.cacheDir, "camera/${UUID.randomUUID()}.jpg").apply { parentFile?.mkdirs() }
            val target = FileProvider.getUriForFile(model.app, "tz.co.julio.replica.files", photo).also { shot = it }
            activity?.requirePermissions(arrayOf(Manifest.permission.CAMERA)) { activity.externalFlow { camera.launch(target) } }
        },
        files = { external { files.launch(ChatFiles.pickerTypes) } },
        plan = { open = false; model.setTogetherHubOpen(true) },
        dismiss = { open = false },
    )
}

/**
 * Above the composer: the chat's upload under way, a failed selection's rest to retry, the files
 * staged for the next message, and retained uploads.
 */
@Composable
internal fun ComposerMedia(model: InboxModel, state: InboxState, id: String) {
    val progress = model.attachmentUpload.value
    // A failed upload for another chat is not shown here.
    val retry = model.mediaUploadRetry.value?.takeIf { it.target == id }
    Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        progress?.let { TransferCard(it, cancel = { model.attachmentUploadJob?.cancel() }) }
        retry?.let {
            // The card counts files already sent: with 2 done and 3 left it reads file 3 of 5.
            val done = it.completed.size
            TransferCard(
                UploadProgress("Upload failed", fileIndex = done + 1, fileCount = done + it.uris.size),
                retry = { model.startMediaUpload(it) },
                cancel = { model.mediaUploadRetry.value = null },
            )
        }
        (state.album + listOfNotNull(state.attachment)).forEach { file ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(file.optString("title", copyText("Attachment")), Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Removal matches this exact object, taking it out of the single attachment or the
                // album.
                IconButton({ model.mutable.update { it.copy(attachment = it.attachment.takeUnless { staged -> staged === file }, album = it.album - file) } }) {
                    Icon(PhIcons.regular.close, copyText("Remove"))
                }
            }
        }
    }
    // Given this chat's id and whether an upload is running.
    RecoveredTransfers(model, id, progress != null)
}
