/*
 * Flips the pin on one retained media entry and reloads storage state. Any failure other than
 * cancellation sets the user-facing error.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun InboxModel.pinRetainedMedia(
    entry: RetainedMediaRecord, mediaUsage: MutableState<Map<String, Long>>, mediaPolicy: MutableState<MediaStoragePolicy>, retained: MutableState<List<RetainedMediaRecord>>, retainedSizes: MutableState<Map<String, Long>>, mediaStorageError: MutableState<String?>
) {
    // Passes the inverse of entry.pinned, so a pinned entry becomes unpinned. An earlier error is
    // not cleared on success.
    try { app.mediaManager.pin(entry.key, !entry.pinned); refreshStorage(this, mediaUsage, mediaPolicy, retained, retainedSizes)
    } catch (error: CancellationException) { throw error } catch (error: Exception) { mediaStorageError.value = error.userMessage() }
}
