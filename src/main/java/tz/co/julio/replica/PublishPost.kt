/*
 * Uploads each selected media item, or reuses a cached upload, then polls until the server marks
 * it downloadable, and finally posts a feed entry listing the collected resource ids. Uploads are
 * cached in uploaded, so a retry after a failure skips files already sent. The transfer state
 * reports progress. Errors become a message in error.
 */
package tz.co.julio.replica

import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject

suspend fun publishPost(
    model: InboxModel,
    credential: String,
    activity: MainActivity,
    client: String,
    published: () -> Unit,
    selected: MutableState<List<Uri>>,
    uploaded: MutableState<Map<Uri, JSONObject>>,
    transfer: MutableState<UploadProgress?>,
    body: MutableState<String>,
    audience: MutableState<String>,
    recipients: MutableState<Set<Int>>,
    downloads: MutableState<Boolean>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    sharingJob: MutableState<Job?>,
) {
    try {
        val ids = selected.value.mapIndexed { index, uri ->
            if (model.app.session.token != credential) {
                throw CancellationException("Account changed")
            }
            // A fresh upload is stored at once, not after the whole batch. Progress numbers files
            // from one, so the second of three reports 2 of 3.
            var resource = uploaded.value[uri] ?: model.api.upload(
                activity,
                uri,
                onProgress = {
                    transfer.value = it.copy(fileIndex = index + 1, fileCount = selected.value.size)
                },
            ).also { uploaded.value = uploaded.value + (uri to it) }
            transfer.value = UploadProgress("Checking media safety", 0, 0)
            // Poll the resource until the server's media scan marks it as downloadable.
            withTimeout(60_000) {
                // At 2 seconds per poll, the 60-second limit allows about 30 refetches before
                // TimeoutCancellationException.
                while (!resource.optBoolean("download_ready")) {
                    // Terminal scan states stop polling at once rather than waiting for the
                    // timeout.
                    if (resource.optString("scan_status") in setOf("failed", "infected", "unavailable")) {
                        throw IllegalStateException("This media is not ready. Retry processing from Media & Storage, then try posting again.")
                    }
                    delay(2_000)
                    resource = model.api.call("library/resources/${resource.optString("id")}", credential = credential)
                        .getJSONObject("resource")
                }
            }
            // The id becomes this file's entry in ids, keeping selection order.
            resource.getString("id")
        }
        transfer.value = UploadProgress("Publishing post", 0, 0)
        model.api.call(
            "feed/posts",
            "POST",
            json(
                "client_id" to client,
                "body" to body.value,
                "resources" to JSONArray(ids),
                "audience" to audience.value,
                "recipients" to JSONArray(recipients.value.toList()),
                "allow_download" to downloads.value,
            ),
            credential = credential,
        )
        model.app.feedback.sent()
        published()
    } catch (e: CancellationException) {
        // Only a timeout is reported to the user; any other cancellation propagates.
        if (e !is TimeoutCancellationException) {
            throw e
        }
        error.value = "Media is still processing. Your selection is kept; try posting again shortly."
    } catch (e: Exception) {
        error.value = userMessage(e)
    } finally {
        // Runs on success, error and rethrown cancellation alike, so the busy flag and progress
        // always reset.
        busy.value = false
        transfer.value = null
        sharingJob.value = null
    }
}
