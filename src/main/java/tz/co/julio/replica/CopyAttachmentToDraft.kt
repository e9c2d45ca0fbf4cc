/*
 * Attaches a document to the user's draft. While editing with text ready, it writes the edited
 * text to a temporary file; otherwise it uses the shown local file. The file becomes a
 * FileProvider URI that the model stages, and busy stays set until success or failure.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun copyAttachmentToDraft(
    app: ReplicaApp,
    model: InboxModel,
    target: String,
    credential: String,
    dismiss: () -> Unit,
    busy: MutableState<Boolean>,
    owner: Int,
    textReady: MutableState<Boolean>,
    editing: MutableState<Boolean>,
    title: String,
    text: MutableState<String>,
    local: MutableState<File?>,
    error: MutableState<String>,
) {
    busy.value = true
    var temp: File? = null
    try {
        // A throw here skips all staging and lands in the generic catch below as a user message.
        app.current(owner, credential)
        try {
            // Both flags must be true to use the edited text. A null local file throws, and that
            // also becomes an error message.
            val source = if (textReady.value && editing.value) {
                withContext(Dispatchers.IO) { app.writeTextToDownloads(title, text) }.also { temp = it }
            } else {
                local.value!!
            }
            // The authority must match a declared FileProvider and the file must lie under its
            // configured paths, or this throws IllegalArgumentException.
            val uri = FileProvider.getUriForFile(app, "tz.co.julio.replica.files", source)
            model.stageAttachment(uri, target, credential)
            model.notice("Copy attached to your draft. Tap Send when ready.")
            dismiss()
        } finally {
            // Only a copy written from the edited text is removed; the local file stays.
            temp?.delete()
        }
    } catch (cancelled: CancellationException) {
        // CancellationException is an Exception, so this branch must come first to let
        // cancellation propagate instead of showing an error.
        throw cancelled
    } catch (problem: Exception) {
        error.value = userMessage(problem)
    } finally {
        busy.value = false
    }
}
