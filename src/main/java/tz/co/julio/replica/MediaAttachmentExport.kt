/*
 * Stages a picked media attachment for sending. Videos, and audio when trimming is requested, are
 * first cut into a temporary file and exposed through a content URI, while other media go through
 * as picked. Callbacks report success and readiness, or an error message, and the busy flag is
 * cleared on every exit path.
 */
package tz.co.julio.replica

import android.net.Uri

import androidx.core.content.FileProvider

import java.io.File
import java.util.concurrent.CancellationException

suspend fun exportMediaAttachment(
    model: InboxModel, uri: Uri, video: Boolean, audio: Boolean, trimAudio: Boolean,
    start: Long, length: Long, total: Long, recipient: String?, body: String, maxDuration: Long,
    onSuccess: (Uri) -> Unit, onReady: () -> Unit, setError: (String?) -> Unit, setBusy: (Boolean) -> Unit
) {
    var generated: File? = null
    try {
        val upload = if (video) {
            generated = prepareStatusVideo(model, uri, start, length, total, maxDuration)
            FileProvider.getUriForFile(model.app, "tz.co.julio.replica.files", generated!!)
        } else if (audio && trimAudio) {
            generated = prepareStatusAudio(model, uri, start, length, 1_000L, 90_000L)
            statusAudioUri(model, generated!!)
        } else {
            uri
        }
        model.stageAttachment(upload!!, recipient!!, model.app.session.token!!)
        // onSuccess gets the originally picked URI, not the temporary copy's URI.
        onSuccess(uri)
        onReady()
    } catch (e: CancellationException) {
        // Rethrowing keeps coroutine cancellation propagating instead of showing it to the user as
        // an error.
        throw e
    } catch (e: Exception) {
        setError(userMessage(e))
    } finally {
        // The exported copy is only needed while staging.
        generated?.delete()
        setBusy(false)
    }
}
