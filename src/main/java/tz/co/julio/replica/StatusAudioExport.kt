/*
 * Cuts a time span out of an audio source into a new cache file as 96 kbps AAC audio in an MP4
 * container, using a Media3 Transformer. The suspend function runs on the main thread and turns
 * the Transformer's listener callbacks into a single coroutine result, bounded by a 60-second
 * timeout. It checks the signed-in session before the export and again after it, then enforces a
 * size cap. Any failure deletes the output file. statusAudioUri turns a finished file into a
 * shareable content URI.
 */
package tz.co.julio.replica

import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.media3.common.MediaItem
import androidx.media3.transformer.AudioEncoderSettings
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import java.io.File
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

suspend fun prepareStatusAudio(
    model: InboxModel,
    source: Uri,
    start: Long,
    length: Long,
    minLength: Long = 5_000,
    maxLength: Long = 15_000,
): File = withContext(Dispatchers.Main.immediate) {
    // With the defaults, a length of 10_000 passes and 20_000 fails. A minLength below 1_000 or a
    // maxLength above 90_000 throws IllegalArgumentException before any work is done.
    require(start >= 0 && length in minLength..maxLength && minLength >= 1_000 && maxLength <= 90_000)
    // The token and userId are snapshotted here so they can be compared once the export finishes.
    val account = model.app.session.token to model.app.session.userId
    check(account.first != null && !model.app.session.clientLocked)
    val dir = File(model.app.cacheDir, "status-audio").apply { mkdirs() }
    // A random name keeps concurrent exports from writing to the same file.
    val output = File(dir, "${UUID.randomUUID()}.m4a")
    try {
        // When the timeout expires, the inner coroutine is cancelled, which runs
        // invokeOnCancellation, and TimeoutCancellationException reaches the catch below.
        withTimeout(60_000) {
        suspendCancellableCoroutine<Unit> { continuation ->
            val media = EditedMediaItem.Builder(
                MediaItem.Builder()
                    .setUri(source)
                    .setClippingConfiguration(
                        MediaItem.ClippingConfiguration.Builder()
                            .setStartPositionMs(start)
                            .setEndPositionMs(start + length)
                            .build(),
                    )
                    .build(),
            )
                .setRemoveVideo(true)
                .setEffects(Effects(listOf(StatusPcmCopy()), emptyList()))
                .build()
            // A 96_000 bit/s audio bitrate is requested from the encoder.
            val encoders = DefaultEncoderFactory.Builder(model.app)
                .setRequestedAudioEncoderSettings(
                    AudioEncoderSettings.Builder().setBitrate(96_000).build(),
                )
                .build()
            val transformer = Transformer.Builder(model.app)
                .setAudioMimeType("audio/mp4a-latm")
                .setEncoderFactory(encoders)
                .addListener(object : Transformer.Listener {
                    override fun onCompleted(composition: Composition, result: ExportResult) {
                        // The isActive guards ensure that only the first of the listener, catch or
                        // cancellation paths resumes the continuation.
                        if (continuation.isActive) continuation.resume(Unit)
                    }

                    override fun onError(
                        composition: Composition,
                        result: ExportResult,
                        exception: ExportException,
                    ) {
                        if (continuation.isActive) continuation.resumeWithException(IllegalStateException("This audio could not be prepared. Choose another track and try again."))
                    }
                })
                .build()
            // Cancellation handlers may run off the main thread, so cancel and delete are posted
            // back to the main looper, where the Transformer was built.
            continuation.invokeOnCancellation {
                Handler(Looper.getMainLooper()).post {
                    transformer.cancel()
                    output.delete()
                }
            }
            try {
                // start returns right away, and the outcome arrives later through the listener.
                transformer.start(media, output.absolutePath)
            } catch (e: Exception) {
                transformer.cancel()
                if (continuation.isActive) continuation.resumeWithException(IllegalStateException("This audio could not be prepared. Choose another track and try again."))
            }
        }
        }
        // The signed-in account must not have changed while the export was running.
        check(
            model.app.session.token == account.first &&
                model.app.session.userId == account.second &&
                !model.app.session.clientLocked,
        ) { "Session changed" }
        // The cap is 2_097_152 bytes when maxLength exceeds 15_000, otherwise 524_288. With the
        // default 15_000, the cap is 524_288.
        val max = if (maxLength > 15_000) 2_097_152 else 524_288
        // An empty file (length 0) is rejected as well.
        require(output.length() in 1..max) { "This audio segment is too large. Choose a shorter segment." }
        output
    } catch (_: TimeoutCancellationException) {
        output.delete()
        throw IllegalStateException("Audio preparation took too long. Choose another track and try again.")
    } catch (e: Exception) {
        output.delete()
        throw e
    }
}

/**
 * FileProvider throws IllegalArgumentException if the file lies outside the roots configured for
 * this authority.
 */
fun statusAudioUri(model: InboxModel, file: File): Uri =
    FileProvider.getUriForFile(model.app, "tz.co.julio.replica.files", file)
