/*
 * Publishes a composed moment: the draft is saved, one JSON payload is built from the composer
 * state, then each staged media upload is published, or a single text moment is posted. On success
 * it marks the moment published, forgets the draft, removes its transfers and calls onPublished.
 * On failure it stores a user message, and on 404 or 410 it also drops the staged uploads.
 * publishing is reset on every exit path.
 */
package tz.co.julio.replica

import android.net.Uri

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap

import java.util.UUID
import java.util.concurrent.CancellationException

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun publishMoment(
    model: InboxModel,
    draft: String,
    owner: Int,
    stagedUploads: SnapshotStateMap<String, String>,
    momentTransfers: List<JSONObject>,
    onPublished: () -> Unit,
    lifespan: MutableIntState,
    textUpdate: MutableState<Boolean>,
    caption: MutableState<String>,
    audience: MutableState<String>,
    allowSave: MutableState<Boolean>,
    reactions: MutableState<Boolean>,
    composerState: State<InboxState>,
    background: MutableState<String>,
    selected: MutableState<Set<Int>>,
    audioLength: MutableLongState,
    audioUri: MutableState<Uri?>,
    textClient: MutableState<String>,
    completedUploads: SnapshotStateList<String>,
    uploadIds: SnapshotStateMap<String, String>,
    published: MutableState<Boolean>,
    stagedSelection: MutableState<String>,
    error: MutableState<String>,
    publishing: MutableState<Boolean>,
) {
    try {
        // The draft is saved before any network call and forgotten only after every publish call
        // succeeds.
        model.app.history.save("moment:draft", JSONObject(draft), owner)
        val payload = json(
            "lifespan_hours" to lifespan.intValue,
            "kind" to if (textUpdate.value) "text" else "media",
            "caption" to caption.value.trim(),
            "audience" to audience.value,
            "allow_save" to allowSave.value,
            "allow_reactions" to reactions.value,
            "typeface" to extra(composerState.value.extras, "status-typefaces").optString("typeface", "standard"),
            "background" to background.value,
            "recipients" to JSONArray(selected.value.toList()),
            "audio_start_ms" to 0,
            "audio_duration_ms" to audioLength.longValue
        )
        // Text updates that carry audio also take the upload path, e.g. textUpdate true with
        // audioUri set.
        if (!textUpdate.value || audioUri.value != null) {
            // Loops over a copy, so changes to stagedUploads during the suspended calls don't
            // alter this iteration.
            val uploads = stagedUploads.toMap()
            uploads.forEach { (path, id) ->
                if (path in completedUploads) return@forEach
                // The client id is made once per path and kept, so retries resend the same
                // client_id.
                val client = uploadIds.getOrPut(path) { UUID.randomUUID().toString() }
                // Each request gets its own copy of the payload, so adding client_id leaves the
                // shared payload unchanged.
                model.api.call("media/uploads/$id/publish", "POST", JSONObject(payload.toString()).put("client_id", client))
                completedUploads.add(path)
            }
        } else {
            val api = model.api
            api.call("moments", "POST", JSONObject(payload.toString()).put("client_id", textClient.value))
        }
        published.value = true
        model.app.history.forget("moment:draft")
        momentTransfers.forEach { model.app.transfers.remove(it.getString("id")) }
        onPublished()
    } catch (error: CancellationException) {
        // Cancellation is rethrown rather than shown as an error message.
        throw error
    } catch (failure: Exception) {
        // Other failures keep the staged state so publishing can be retried.
        if (failure is ApiFailure && failure.status in listOf(404, 410)) {
            stagedUploads.clear()
            stagedSelection.value = ""
            momentTransfers.forEach { model.app.transfers.invalidate(it.getString("id")) }
        }
        error.value = userMessage(failure)
    } finally {
        publishing.value = false
    }
}
