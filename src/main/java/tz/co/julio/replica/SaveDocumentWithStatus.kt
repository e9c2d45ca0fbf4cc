/*
 * Saves a document to a chosen location and reports the outcome. Busy is set for the duration,
 * success posts a notice, and failures go to the error state. A source that is not the shown local
 * file is deleted afterwards.
 */
package tz.co.julio.replica

import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveDocumentWithStatus(
    model: InboxModel,
    source: File,
    busy: MutableState<Boolean>,
    app: ReplicaApp,
    destination: Uri,
    owner: Int,
    credential: String,
    error: MutableState<String>,
    local: MutableState<File?>,
) {
    busy.value = true
    try {
        // The blocking stream copy runs off the main thread; the notice is posted only if no
        // exception is thrown.
        withContext(Dispatchers.IO) { copyDocumentToDestination(app, destination, owner, credential, source) }
        model.notice("Document saved.")
    } catch (cancelled: CancellationException) {
        // Rethrown so cancellation is not shown as an error; the finally block still cleans up.
        throw cancelled
    } catch (problem: Exception) {
        error.value = userMessage(problem)
    } finally {
        // A temporary source is removed; the shown local file is kept.
        if (source != local.value) source.delete()
        busy.value = false
    }
}
