/*
 * Clears one storage category for the signed-in account off the main thread, then reloads usage,
 * policy and retained-media state. On failure it shows a localized error and keeps the request
 * pending for retry.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

internal suspend fun InboxModel.clearStorageAndRefresh(
    expectedUserId: Int,
    expectedToken: String,
    category: String,
    mediaUsage: MutableState<Map<String, Long>>,
    mediaPolicy: MutableState<MediaStoragePolicy>,
    retained: MutableState<List<RetainedMediaRecord>>,
    retainedSizes: MutableState<Map<String, Long>>,
    mediaStorageError: MutableState<String?>,
    pendingStorageClear: MutableState<String?>,
    storageClearRunning: MutableState<Boolean>
) {
    try {
        try {
            // If the user or token changed, the account check inside throws, and the generic catch
            // below handles it.
            withContext(Dispatchers.IO) {
                clearAccountStorage(expectedUserId, expectedToken, category)
            }
            refreshStorage(this, mediaUsage, mediaPolicy, retained, retainedSizes)
            mediaStorageError.value = null
            // Cleared only after the clear and the refresh both succeed, so a failure leaves the
            // request pending.
            pendingStorageClear.value = null
        } catch (error: CancellationException) {
            // Rethrown so that cancelling the coroutine is not reported as a storage error.
            throw error
        } catch (_: Exception) {
            mediaStorageError.value = UiCopy.text(
                UiLanguages.current,
                "Storage could not be cleared. Try again."
            )
        }
    } finally {
        // Reset on every exit, including cancellation, so a clear can be started again.
        storageClearRunning.value = false
    }
}
