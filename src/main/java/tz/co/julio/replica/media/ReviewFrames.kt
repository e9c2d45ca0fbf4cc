/*
 * Reads the video's duration and up to six small thumbnails spaced evenly across it. The retriever
 * is always released. On any failure, cancellation included, the bitmaps already taken are
 * recycled before the error propagates.
 */
package tz.co.julio.replica.media

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Build
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal suspend fun CoroutineScope.readFrames(
    context: Context,
    request: MediaReviewRequest,
): Pair<Long, List<Bitmap>> {
    val retriever = MediaMetadataRetriever()
    val bitmaps = mutableListOf<Bitmap>()

    try {
        retriever.setDataSource(context, request.uri)
        val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            ?.toLongOrNull() ?: 0L
        // A missing or unparsable duration becomes 0 and fails this check.
        require(duration >= 1_000L) { "Choose a video at least one second long." }

        // For a 9000 ms video, index 3 asks for 9000 * 1000 * 3 / 6 = 4,500,000 µs, the nearest
        // sync frame, scaled to fit 160x96.
        repeat(6) { index ->
            ensureActive()
            // Below API 27 no frames are read, so the list comes back empty, and null frames are
            // skipped, so fewer than six can come back.
            val frame = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                // Frame timestamps are in microseconds.
                retriever.getScaledFrameAtTime(
                    duration * 1_000 * index / 6,
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                    160,
                    96,
                )
            } else {
                null
            }
            if (frame != null) {
                bitmaps += frame
            }
        }
        return duration to bitmaps.toList()
    } catch (error: Exception) {
        bitmaps.forEach(Bitmap::recycle)
        throw error
    } finally {
        retriever.release()
    }
}
