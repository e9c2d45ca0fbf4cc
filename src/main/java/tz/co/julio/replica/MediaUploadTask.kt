/*
 * Uploads a chat's selected media one URI at a time inside a single job on the model's scope, each
 * with its own timeout. Before and after each upload it asks mediaUploadMayResume whether the
 * owner, credential, target, session, active chat and lock state still allow going on, and cancels
 * if not. Progress goes to the model's state as one attachment or an album. Other failures save
 * the remaining URIs and finished uploads as a retry and report the error.
 */
package tz.co.julio.replica

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.job
import kotlinx.coroutines.withTimeout

import org.json.JSONObject

/**
 * Ten minutes, applied to each file separately.
 */
private const val MediaUploadTimeoutMs = 600_000L

/** Uploads a chat's selection one file at a time, in place of any upload already running. */
internal fun InboxModel.startMediaUpload(request: MediaUploadRetry): Job {
    attachmentUploadJob?.cancel()
    mediaUploadRetry.value = null
    // Started lazily so the job is known as this run's before the task first reads it.
    return viewModelScope.launch(start = CoroutineStart.LAZY) { MediaUploadTask(request, this@startMediaUpload).run() }
        .also { attachmentUploadJob = it; it.start() }
}

private class MediaUploadTask(
    private val request: MediaUploadRetry,
    private val model: InboxModel,
) {
    suspend fun run() {
        val activeJob = coroutineContext.job
        val uploaded = request.completed.toMutableList()
        var pending = request.uris
        try {
            request.uris.forEachIndexed { index, uri ->
                if (!mayResume()) throw CancellationException("Chat changed")
                val resource = try {
                    withTimeout(MediaUploadTimeoutMs) { model.uploadMediaResource(request, uri, activeJob, index) }
                } catch (error: TimeoutCancellationException) {
                    // The timeout becomes an IOException so the generic handler below saves a
                    // retry; left as a cancellation it would be rethrown.
                    throw IOException("Upload timed out. Retry the saved selection when connected.", error)
                }
                if (!mayResume()) throw CancellationException("Chat changed")
                uploaded.add(resource)
                // After index 1 of three URIs, only the third stays pending for a retry.
                pending = request.uris.drop(index + 1)
                updateState(uploaded, resource)
            }
            if (request.voice) model.send("")
            request.done()
        } catch (error: CancellationException) {
            // Cancellation skips both the retry save and the failure report.
            throw error
        } catch (error: Exception) {
            // Keep what is left so the selection can be retried later.
            if (mayResume()) model.mediaUploadRetry.value = MediaUploadRetry(
                request.owner,
                request.credential,
                request.target,
                pending,
                request.voice,
                uploaded.toList(),
                request.done,
            )
            model.failure(error)
        } finally {
            // An older cancelled run can finish after a newer job is stored, so it must not clear
            // the newer one's state.
            if (model.attachmentUploadJob === activeJob) {
                model.attachmentUploadJob = null
                model.attachmentUpload.value = null
            }
        }
    }

    private fun mayResume(): Boolean = mediaUploadMayResume(
        request.owner,
        request.credential,
        request.target,
        model.app.session.userId,
        model.app.session.token,
        model.mutable.value.active,
        model.mutable.value.appLocked,
    )

    private fun updateState(uploaded: List<JSONObject>, resource: JSONObject) {
        // Earlier completed files count too, so retrying one file left from a batch still shows an
        // album.
        if (request.uris.size + request.completed.size > 1) {
            model.mutable.update { it.copy(attachment = null, album = uploaded.toList()) }
        } else {
            model.mutable.update { it.copy(attachment = resource, album = emptyList()) }
        }
    }

}
