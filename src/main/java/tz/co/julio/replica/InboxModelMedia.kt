package tz.co.julio.replica

import android.net.Uri
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** Uploads one file into the chat's draft, returning once it is staged (or failed, which the model shows). */
internal suspend fun InboxModel.stageAttachment(uri: Uri, target: String, credential: String) {
    startMediaUpload(MediaUploadRetry(app.session.userId, credential, target, listOf(uri), false, emptyList()) {}).join()
}

/** Sends the composer's text with the media staged in the open chat's draft, which then leaves the draft. */
fun InboxModel.send(body: String, reply: Int? = null, fade: JSONObject? = null) {
    val id = mutable.value.active ?: return
    val media = mutable.value.album + listOfNotNull(mutable.value.attachment)
    val resources = media.map { it.getString("id") }
    mutable.update { it.copy(attachment = null, album = emptyList()) }
    send(id, body, resources, reply = reply, resourceDetails = JSONArray(media), fade = fade)
    // Retained uploads of the sent files are done with.
    if (resources.isNotEmpty()) viewModelScope.launch { runCatching { app.transfers.consumeResources(resources) } }
}

/** Puts a retained upload's finished file into the draft, beside what is already staged. */
fun InboxModel.useRecoveredTransfer(id: String) {
    viewModelScope.launch {
        val resource: JSONObject = app.transfers.record(id)?.optJSONObject("result")?.optJSONObject("resource") ?: return@launch
        mutable.update {
            val staged = it.album + listOfNotNull(it.attachment) + resource
            if (staged.size > 1) it.copy(attachment = null, album = staged) else it.copy(attachment = resource)
        }
    }
}
