/*
 * Draws the reviewed photo with its saved zoom and pan onto a white bitmap, writes it as a JPEG
 * under a size cap and hands the file to the review queue. Drawing and writing run on the IO
 * dispatcher and are not cancelled partway. If the coroutine is cancelled, the file is deleted and
 * the cancellation is rethrown. Other failures delete the file and put a message in error. busy is
 * cleared on every exit.
 */
package tz.co.julio.replica.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun saveReviewPhoto(
    context: Context,
    queue: MediaReviewQueue,
    request: MediaReviewRequest,
    source: Bitmap,
    size: IntSize,
    savedZoom: Float,
    savedPan: Offset,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    val file = reviewFile(context, ".jpg")
    try {
        withContext(NonCancellable + Dispatchers.IO) {
            val (outW, outH) = reviewOutputSize(source.width, source.height, size.width, size.height, savedZoom)
            val output = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888)
            try {
                val canvas = Canvas(output)
                canvas.drawColor(Color.WHITE)
                // Pan is in viewport pixels, so it is scaled to the output; with a 1080-wide
                // viewport and a 2160-wide output it doubles.
                canvas.drawBitmap(
                    source,
                    reviewMatrix(source, outW, outH, savedZoom, savedPan * (outW.toFloat() / size.width)),
                    Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
                )
                var quality = 90
                // Lower the JPEG quality step by step until the file fits the size limit.
                while (true) {
                    FileOutputStream(file).use { stream -> check(output.compress(Bitmap.CompressFormat.JPEG, quality, stream)) }
                    quality -= 6
                    // JPEGs are written at quality 90, 84, 78, 72 and 66 at most; after the write
                    // at 66, quality drops to 60 and the loop ends whatever the size.
                    if (file.length() <= 2_097_152L || quality < 66) break
                }
                // An empty file or one still over 2 MiB throws, and the message reaches error
                // through the catch below.
                require(file.length() in 1..2_097_152L) { "Try a smaller photo." }
            } finally {
                output.recycle()
            }
        }
        queue.accept(context, request, file, "image/jpeg")
    } catch (error: CancellationException) {
        file.delete()
        throw error
    } catch (e: Exception) {
        file.delete()
        error.value = e.message ?: "Could not prepare photo."
    } finally {
        busy.value = false
    }
}
