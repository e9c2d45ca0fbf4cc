/*
 * Checks that a picked audio Uri lasts 5 seconds to 30 minutes, then stores it in Compose state
 * with its duration and a default start and length. Any failure, except cancellation, which is
 * rethrown, becomes the error message instead.
 */
package tz.co.julio.replica

import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

private suspend fun pickAudio(picked: Uri, activity: MainActivity, audioUri: MutableState<Uri?>, audioDuration: MutableLongState, audioStart: MutableLongState, audioLength: MutableLongState, error: MutableState<String>) {
    try {
        // Keeping read access is best effort, so a failure here is ignored.
        runCatching { activity.contentResolver.takePersistableUriPermission(picked, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        val duration = withContext(Dispatchers.IO) { readAudioDuration(activity, picked) }
        // Duration is in milliseconds
        require(duration in 5_000L..1_800_000L) { "Choose audio from 5 seconds to 30 minutes." }
        // Selection starts at 0 and lasts at most 8 s: 20000 ms gives 8000, while 6000 ms stays
        // 6000.
        audioUri.value = picked; audioDuration.longValue = duration; audioStart.longValue = 0L; audioLength.longValue = duration.coerceAtMost(8_000L)
    } catch (e: CancellationException) { throw e } catch (e: Exception) { error.value = e.userMessage() }
}
