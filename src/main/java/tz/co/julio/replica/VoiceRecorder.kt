/*
 * Records microphone audio into a cache file and returns a content URI when the recording is kept.
 * start() builds and prepares a MediaRecorder, and stores it and its output file only once
 * recording has begun. stop() clears both fields before stopping, so a second stop returns null. A
 * kept recording becomes the draft, which deletes any earlier draft and stays on disk until
 * discardDraft() is called.
 */
package tz.co.julio.replica

import android.content.Context
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException

class VoiceRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var file: File? = null

    private var draft: File? = null

    @Throws(IOException::class)
    fun start() {
        // Throws IllegalStateException while a recording is running, so callers must stop before
        // starting again.
        check(recorder == null)
        val folder = File(context.cacheDir, "voice").apply { mkdirs() }
        val target = File(folder, "replica-voice-${System.currentTimeMillis()}.m4a")
        val next = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(context)
        } else {
            @Suppress("DEPRECATION")
            MediaRecorder()
        }
        try {
            next.setAudioSource(MediaRecorder.AudioSource.MIC)
            next.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            next.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            next.setAudioChannels(1)
            next.setAudioSamplingRate(24_000)
            next.setAudioEncodingBitRate(48_000)
            next.setMaxFileSize(4L * 1024 * 1024)
            next.setOutputFile(target.absolutePath)
            next.prepare()
            next.start()
            recorder = next
            file = target
        } catch (error: Exception) {
            next.release()
            target.delete()
            throw error
        }
    }

    fun stop(send: Boolean): Uri? {
        val current = recorder ?: return null
        val target = file
        recorder = null
        file = null
        // stop() can throw, for example when nothing was captured; runCatching turns that into
        // false so release still runs and the file is deleted.
        val stopped = runCatching { current.stop() }.isSuccess
        current.release()
        if (send && stopped && target != null && target.length() != 0L) {
            discardDraft()
            draft = target
            return FileProvider.getUriForFile(context, "tz.co.julio.replica.files", target)
        }
        target?.delete()
        return null
    }

    fun discardDraft() {
        draft?.delete()
        draft = null
    }
}
