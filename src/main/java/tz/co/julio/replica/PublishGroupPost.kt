/*
 * Uploads each selected attachment in turn, then posts a group entry carrying the returned
 * resource ids and the form's settings, reporting progress through transfer. The Compose states
 * serve as inputs and outputs: busy brackets the whole run, published runs only after the post
 * call returns, and failures other than cancellation become a message in error.
 */
package tz.co.julio.replica

import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONArray

internal suspend fun publishGroupPost(
    model: InboxModel,
    group: String,
    request: String,
    published: () -> Unit,
    busy: MutableState<Boolean>,
    uris: MutableState<List<Uri>>,
    transfer: MutableState<UploadProgress?>,
    body: MutableState<String>,
    excluded: MutableState<Set<Int>>,
    repost: MutableState<Boolean>,
    downloads: MutableState<Boolean>,
    fadeSeconds: MutableIntState,
    fadeEvent: MutableState<Int>,
    error: MutableState<String?>
) {
    busy.value = true
    try {
        // Uploads run one after another in list order; the second of three uris reports fileIndex
        // 2 and fileCount 3.
        val resources = uris.value.mapIndexed { index, uri ->
            model.api.upload(model.app, uri, onProgress = { progress ->
                transfer.value = progress.copy(
                    fileIndex = index + 1,
                    fileCount = uris.value.size
                )
            })
        }
        // Replaces the last upload's progress with a plain status while the post request runs.
        transfer.value = UploadProgress("Publishing post")
        model.api.call(
            "groups/$group/posts",
            "POST",
            json(
                "client_id" to request,
                "body" to body.value,
                "resources" to JSONArray(resources.map { resource ->
                    resource.getString("id")
                }),
                "excluded_ids" to JSONArray(excluded.value.toList()),
                "allow_repost" to repost.value,
                "allow_download" to downloads.value,
                "fade_event" to fadeEvent.value
            ).apply {
                // Only sent when a positive fade time was chosen
                if (fadeSeconds.intValue > 0) put("fade_seconds", fadeSeconds.intValue)
            }
        )
        published()
    } catch (failure: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of showing as a user error.
        throw failure
    } catch (failure: Exception) {
        error.value = userMessage(failure)
    } finally {
        // Cleared after success, failure and cancellation alike.
        busy.value = false
    }
}
