/*
 * Reads a picked video's duration off the main thread and writes the outcome into Compose state
 * holders, raising inspectingVideo for the duration of the work. On success it stores the full
 * duration and a clipped length; on any ordinary failure it clears the selected uri and shows a
 * message, while coroutine cancellation is rethrown untouched.
 */
package tz.co.julio.replica

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun Context.loadPickedVideo(
    picked: Uri,
    videoLimit: Long,
    inspectingVideo: MutableState<Boolean>,
    videoDuration: MutableLongState,
    videoLength: MutableLongState,
    uri: MutableState<Uri?>,
    error: MutableState<String?>,
) {
    inspectingVideo.value = true
    try {
        val duration = withContext(Dispatchers.IO) {
            readVideoDuration(picked)
        }
        // Videos shorter than one second are treated as unreadable.
        require(duration >= 1000L) { "This video could not be opened." }
        videoDuration.longValue = duration
        // The length is capped at the limit, so a 45000 ms video with videoLimit 30000 gives
        // videoLength 30000 and videoDuration 45000.
        videoLength.longValue = minOf(duration, videoLimit)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        uri.value = null
        error.value = e.userMessage()
    } finally {
        // Runs on success, failure and cancellation alike, so the inspecting flag can't stay stuck
        // on.
        inspectingVideo.value = false
    }
}
