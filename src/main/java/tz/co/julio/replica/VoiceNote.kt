package tz.co.julio.replica

import android.Manifest
import android.net.Uri
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

/** The composer's voice note in one chat: its recorder, whether it records, and the recording kept for review. */
internal class VoiceNote(val recorder: VoiceRecorder) {
    var recording by mutableStateOf(false)
    var draft by mutableStateOf<Uri?>(null)
}

@Composable
internal fun rememberVoiceNote(model: InboxModel, id: String): VoiceNote {
    val voice = remember(id) { VoiceNote(VoiceRecorder(model.app)) }
    // Leaving the chat drops a recording under way and the kept one.
    DisposableEffect(voice) { onDispose { voice.recorder.stop(false); voice.recorder.discardDraft() } }
    return voice
}

/** The microphone records once the app may use it; while recording, stop keeps the recording for review. */
@Composable
internal fun VoiceNoteButton(model: InboxModel, voice: VoiceNote) {
    val activity = LocalContext.current as? MainActivity
    if (voice.recording) IconButton({ voice.recording = false; voice.draft = voice.recorder.stop(true) }) {
        Icon(PhIcons.regular.stop, copyText("Stop recording"))
    } else IconButton({
        val start = { runCatching { voice.recorder.start(); voice.recording = true }.onFailure(model::failure); Unit }
        if (activity != null) activity.requirePermissions(arrayOf(Manifest.permission.RECORD_AUDIO), start) else start()
    }) { Icon(PhIcons.regular.mic, copyText("Record voice note")) }
}

/** The kept recording's preview: send uploads it as a voice note and sends it to the chat. */
@Composable
internal fun VoiceNoteDraft(model: InboxModel, voice: VoiceNote, id: String) {
    val uri = voice.draft ?: return
    val done = { voice.recorder.discardDraft(); voice.draft = null }
    VoiceDraft(uri, model, model.attachmentUpload.value != null, onSend = {
        model.app.session.token?.let { credential ->
            model.startMediaUpload(MediaUploadRetry(model.app.session.userId, credential, id, listOf(uri), true, emptyList(), done))
        }
    }, onDiscard = done)
}
