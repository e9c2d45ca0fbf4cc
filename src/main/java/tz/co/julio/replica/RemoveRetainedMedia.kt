/*
 * Deletes one retained media entry by key, reloads storage state and closes the removal prompt.
 * Any failure other than cancellation sets the user-facing error instead.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun InboxModel.removeRetainedMedia(
    entry: RetainedMediaRecord, mediaUsage: MutableState<Map<String, Long>>, mediaPolicy: MutableState<MediaStoragePolicy>, retained: MutableState<List<RetainedMediaRecord>>, retainedSizes: MutableState<Map<String, Long>>, pendingMediaRemoval: MutableState<RetainedMediaRecord?>, mediaStorageError: MutableState<String?>
) {
    // pendingMediaRemoval is cleared only after the removal and the refresh both succeed, so the
    // prompt stays open on failure.
    try { app.mediaManager.remove(entry.key); refreshStorage(this, mediaUsage, mediaPolicy, retained, retainedSizes); pendingMediaRemoval.value = null
    } catch (error: CancellationException) { throw error } catch (error: Exception) { mediaStorageError.value = error.userMessage() }
}
