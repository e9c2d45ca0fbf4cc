/*
 * Trims a chosen window of a source video into a 720-pixel-high H.264/AAC MP4 in the app cache.
 * statusVideoLimit picks the longest allowed window, and validStatusSegment checks the requested
 * start and length against that limit and the total duration. prepareStatusVideo then runs a
 * Media3 Transformer on the main thread, suspending until its listener reports completion or
 * error. The session token, user and lock state are captured before export and rechecked after it.
 * The output file is deleted on failure, timeout or cancellation, so a returned file is between 1
 * byte and 15 MiB.
 */
package tz.co.julio.replica

import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.effect.Presentation
import androidx.media3.transformer.AudioEncoderSettings
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import java.io.File
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Only "80" and "120" count when enabled; "120" gives 120000 ms, while "90" or a disabled flag
 * falls back to 60000 ms.
 */
internal fun statusVideoLimit(enabled: Boolean, seconds: String): Long =
  if (enabled && seconds in setOf("80", "120")) seconds.toLong() * 1000L else 60_000L

/**
 * Length must be from one second up to limit, and the window must end by total; with total 50000
 * and length 30000, start may be 0 to 20000.
 */
internal fun validStatusSegment(start: Long, length: Long, total: Long, limit: Long): Boolean =
  start >= 0L && length in 1_000L..limit && start <= total - length

/**
 * Runs on the main thread so the Transformer is built, started and called back on the main looper.
 */
internal suspend fun prepareStatusVideo(
  model: InboxModel, source: Uri, start: Long, length: Long, total: Long, limit: Long
): File = withContext(Dispatchers.Main.immediate) {
  require(validStatusSegment(start, length, total, limit)) { "Choose a valid video segment." }
  val token = model.app.session.token; val user = model.app.session.userId
  // Export is refused when there is no token or the client is locked.
  check(token != null && !model.app.session.clientLocked) { "Check failed." }
  val directory = File(model.app.cacheDir, "status-video").apply { mkdirs() }
  val output = File(directory, "${UUID.randomUUID()}.mp4")
  // A 180-second timeout becomes a user-facing message; other exceptions, including cancellation,
  // are rethrown after the partial file is deleted.
  try { withTimeout(180_000L) { suspendCancellableCoroutine<Unit> { continuation ->
    val effects = Effects(listOf(StatusPcmCopy()), listOf(Presentation.createForHeight(720)))
    val items = EditedMediaItem.Builder(MediaItem.Builder().setUri(source).setClippingConfiguration(
      MediaItem.ClippingConfiguration.Builder().setStartPositionMs(start).setEndPositionMs(start + length).build()
    ).build()).setEffects(effects).build()
    val factory = DefaultEncoderFactory.Builder(model.app)
      .setRequestedVideoEncoderSettings(VideoEncoderSettings.Builder().setBitrate(750_000).build())
      .setRequestedAudioEncoderSettings(AudioEncoderSettings.Builder().setBitrate(96_000).build()).build()
    val transformer = Transformer.Builder(model.app).setVideoMimeType(MimeTypes.VIDEO_H264).setAudioMimeType(MimeTypes.AUDIO_AAC)
      .setEncoderFactory(factory).addListener(object : Transformer.Listener {
        // The isActive guard stops a late callback after timeout or cancellation from resuming the
        // continuation a second time.
        override fun onCompleted(composition: Composition, exportResult: ExportResult) { if (continuation.isActive) continuation.resume(Unit) }
        override fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException) {
          if (continuation.isActive) continuation.resumeWithException(IllegalStateException("This video could not be prepared. Try another video."))
        }
      }).build()
    // The cancellation handler may run on another thread, so cancel and delete are posted to the
    // main looper.
    continuation.invokeOnCancellation { Handler(Looper.getMainLooper()).post { transformer.cancel(); output.delete() } }
    try { transformer.start(items, output.absolutePath) } catch (error: Exception) {
      transformer.cancel(); if (continuation.isActive) continuation.resumeWithException(IllegalStateException("This video could not be prepared. Try another video."))
    }
  }}} catch (error: TimeoutCancellationException) { output.delete(); throw IllegalStateException("Video preparation took too long. Choose a shorter segment.") } catch (error: Exception) { output.delete(); throw error }
  try {
    // The file is discarded if the session changed or locked while the export ran.
    if (model.app.session.token != token || model.app.session.userId != user || model.app.session.clientLocked) throw IllegalStateException("Session changed")
    // The upper bound is 15728640 bytes, and an empty output is also rejected.
    require(output.length() in 1L..15L * 1024 * 1024) { "This video is still too large. Choose a shorter segment." }
    output
  } catch (error: Exception) { output.delete(); throw error }
}
