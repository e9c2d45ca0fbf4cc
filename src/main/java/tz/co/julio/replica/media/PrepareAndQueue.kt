/*
 * Builds the review video file and hands it to the queue. The file is either a byte copy of the
 * picked video or a trimmed, effect-applied MP4 from prepareReviewedVideo, and the player is
 * stopped and emptied first. An ordinary failure deletes the partial file and sets a user-facing
 * message instead of throwing. Cancellation deletes it and rethrows, and busyState is cleared on
 * every exit.
 */
package tz.co.julio.replica.media

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Effect
import androidx.media3.exoplayer.ExoPlayer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun prepareAndQueue(
    context: Context,
    original: Boolean,
    request: MediaReviewRequest,
    player: ExoPlayer,
    selectedEffects: List<Effect>,
    queue: MediaReviewQueue,
    startState: MutableLongState,
    lengthState: MutableLongState,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>,
) {
    // Only an untouched WebM keeps .webm; every processed output is MP4, matching the mime given
    // to the queue below.
    val out = reviewFile(context, if (original && request.mime == "video/webm") ".webm" else ".mp4")
    try {
        player.stop()
        player.clearMediaItems()
        if (original) {
            withContext(Dispatchers.IO) { copyVideo(context, request, out) }
        } else {
            prepareReviewedVideo(
                context,
                request.uri,
                startState.longValue,
                lengthState.longValue,
                selectedEffects,
                out,
            )
        }
        // An empty output or one over maxBytes fails here, for example a 12 MB file against a 10
        // MB limit, and ends in the generic catch.
        require(out.length() in 1..request.maxBytes) { "Try a shorter video." }
        queue.accept(context, request, out, if (original) request.mime else "video/mp4")
    } catch (error: CancellationException) {
        out.delete()
        throw error
    } catch (error: Exception) {
        out.delete()
        errorState.value = "Could not prepare this video. Try a shorter clip or another video."
    } finally {
        busyState.value = false
    }
}
