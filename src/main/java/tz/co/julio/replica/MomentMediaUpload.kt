/*
 * Prepares the media for a moment update, uploads it, and stores the server upload ids in
 * stagedUploads so a later share step can publish them. For a video, it trims the clip once for
 * each source and trim window. The result is cached in preparedClips, and older video clips are
 * deleted. Optional audio for photos is prepared the same way under "audio:" keys. Text updates
 * upload only the audio, while photo and video updates upload each item with any audio attached.
 * The Compose state holders carry progress, errors and busy flags, and the finally block resets
 * them on every outcome.
 */
package tz.co.julio.replica

import android.net.Uri
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.withFrameNanos
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.yield

internal suspend fun uploadMomentMedia(
    isVideo: Boolean, videoLimit: Long, preparedClips: MutableMap<String, File>, model: InboxModel, selectionKey: String,
    activity: MainActivity, stagedUploads: SnapshotStateMap<String, String>,
    textUpdate: MutableState<Boolean>, preparingAudio: MutableState<Boolean>, uri: MutableState<Uri?>,
    videoStart: MutableLongState, videoLength: MutableLongState, videoDuration: MutableLongState,
    audioUri: MutableState<Uri?>, audioStart: MutableLongState, audioLength: MutableLongState,
    transfer: MutableState<UploadProgress?>, photos: MutableState<List<Uri>>,
    stagedSelection: MutableState<String>, error: MutableState<String?>,
    busy: MutableState<Boolean>, sharingJob: MutableState<Job?>
) {
    try {
        // Waits for the next frame and then yields, so state set before this call can be drawn
        // before the slow preparation starts.
        withFrameNanos { }
        yield()

        val preparedMedia = if (textUpdate.value || !isVideo) {
            uri.value
        } else {
            preparingAudio.value = true
            try {
                val source = uri.value
                val trimStart = videoStart.longValue
                val trimLength = videoLength.longValue
                // Start 1000, length 5000 and limit 30000 give the key
                // "video:<source>:1000:5000:30000", so any change to the trim window or limit
                // forces a new clip.
                val cacheKey = "video:${source}:${trimStart}:${trimLength}:$videoLimit"
                // A cached file is reused only while it still exists on disk; otherwise the clip
                // is prepared again.
                val clip = preparedClips[cacheKey]?.takeIf { it.isFile } ?: run {
                    val prepared = prepareStatusVideo(
                        model, requireNotNull(uri.value), videoStart.longValue, videoLength.longValue,
                        videoDuration.longValue, videoLimit
                    )
                    // Every other video entry is removed and its file deleted before the new key
                    // is stored, so at most one prepared video is kept.
                    preparedClips.keys.filter { it.startsWith("video:") }.forEach { staleKey ->
                        preparedClips.remove(staleKey)?.delete()
                    }
                    preparedClips[cacheKey] = prepared
                    prepared
                }
                statusAudioUri(model, clip)
            } finally {
                preparingAudio.value = false
            }
        }

        // Photo and video updates need media; a missing Uri throws here, and the catch turns it
        // into the shown error.
        if (!textUpdate.value) requireNotNull(preparedMedia)

        val selectedAudio = if (isVideo) null else audioUri.value
        val preparedAudio = selectedAudio?.let { source ->
            preparingAudio.value = true
            try {
                val trimStart = audioStart.longValue
                val trimLength = audioLength.longValue
                val cacheKey = "audio:$source:$trimStart:$trimLength"
                val clip = preparedClips[cacheKey]?.takeIf { it.isFile } ?: run {
                    val prepared = prepareStatusAudio(model, source, audioStart.longValue, audioLength.longValue)
                    preparedClips.keys.filter { it.startsWith("audio:") }.forEach { staleKey ->
                        preparedClips.remove(staleKey)?.delete()
                    }
                    preparedClips[cacheKey] = prepared
                    prepared
                }
                statusAudioUri(model, clip)
            } finally {
                preparingAudio.value = false
            }
        }
        // A text update requires prepared audio and caps it at 524288 bytes, staging it under the
        // fixed key "text".
        if (textUpdate.value) {
            val upload = model.api.upload(
                activity, requireNotNull(preparedAudio),
                path = "moment-media", maxBytes = 512 * 1024,
                fields = listOf("media_kind" to "audio", "idempotency_key" to "moment:$selectionKey:text"),
                progress = { transfer.value = it },
            )
            stagedUploads["text"] = upload.getString("upload_id")
        } else {
            // When no photos are selected, the single picked Uri is uploaded instead.
            val uploads = if (isVideo) listOf(requireNotNull(preparedMedia)) else photos.value
                .ifEmpty { listOf(requireNotNull(preparedMedia)) }
            // Progress is 1-based, so the second of three photos reports file 2 of 3.
            uploads.forEachIndexed { index, media ->
                val key = if (isVideo) requireNotNull(uri.value).toString() else media.toString()
                val upload = model.api.upload(
                    activity, media, path = "moment-media",
                    attachments = preparedAudio?.let { listOf("audio" to it) } ?: emptyList(),
                    fields = listOf("idempotency_key" to "moment:$selectionKey:$key"),
                    progress = { transfer.value = it.copy(fileIndex = index + 1, fileCount = uploads.size) },
                )
                // Each finished upload is staged right away, so earlier ones survive a later failure.
                stagedUploads[key] = upload.getString("upload_id")
            }
        }
        // This is reached only after every upload succeeds, so a failed run never marks the
        // selection as staged.
        stagedSelection.value = selectionKey
        transfer.value = UploadProgress("Upload complete")
        model.notice("Media ready. Choose Share update to publish.")
    } catch (exception: Exception) {
        // Cancellation is rethrown so the coroutine stops; any other exception becomes a
        // user-facing message.
        if (exception is CancellationException) throw exception
        error.value = userMessage(exception)
    } finally {
        // Runs after success, failure and cancellation alike, clearing the busy flags, the
        // progress and the job handle.
        preparingAudio.value = false
        busy.value = false
        transfer.value = null
        sharingJob.value = null
    }
}
