/*
 * Streams the picked video's bytes into the output file. It checks for cancellation before each
 * read and fails once the running total passes maxBytes, so an oversized source stops early
 * instead of being fully copied.
 */
package tz.co.julio.replica.media

import android.content.Context
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal suspend fun CoroutineScope.copyVideo(
    context: Context,
    request: MediaReviewRequest,
    out: File,
) {
    // A null stream from the resolver becomes an IllegalStateException.
    checkNotNull(context.contentResolver.openInputStream(request.uri)) { "Video unavailable" }.use { input ->
        out.outputStream().use { output ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            var copied = 0L
            while (true) {
                ensureActive()
                val read = input.read(buffer)
                if (read < 0) break
                copied += read
                // The check runs before writing, so the file never holds more than maxBytes;
                // prepareAndQueue deletes the partial file.
                require(copied <= request.maxBytes) { "Trim this video to fit the upload limit." }
                output.write(buffer, 0, read)
            }
        }
    }
}
