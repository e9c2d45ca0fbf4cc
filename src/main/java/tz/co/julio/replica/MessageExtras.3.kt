/*
 * Composable parts of the cloud draft dialog that show the composer text next to the copy saved in
 * the cloud and offer save, clear, reload and replace actions. The caller owns every MutableState
 * passed in (busy, remote, error, clear, replace); these functions read that state to enable
 * buttons and change it only by loading, saving or raising the clear and replace flags.
 * isCurrentDraft(model, owner, token) gates each action, and restoreIfCurrent checks it again
 * before writing the cloud text into the composer, so the restore path ends with that check.
 */
package tz.co.julio.replica

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Composable sections of the cloud draft dialog: its action buttons and its preview and
// restore area. The helpers it calls are declared elsewhere in this file:
//   private fun isCurrentDraft(model: InboxModel, owner: Int, token: String): Boolean
//   private fun remoteDraft(remote: MutableState<JSONObject?>): JSONObject?
//   private fun isBusy(busy: MutableState<Boolean>): Boolean
//   private fun errorMessage(error: MutableState<String?>): String?
//   private fun setReplace(replace: MutableState<Boolean>, value: Boolean)
//   private fun setClear(clear: MutableState<Boolean>, value: Boolean)
//   private fun loadDraft(scope: CoroutineScope, busy: MutableState<Boolean>, model: InboxModel, owner: Int, token: String, conversation: String, remote: MutableState<JSONObject?>, error: MutableState<String?>)
//   saveDraft
@Composable
private fun ColumnScope.draftActions(
    body: String,
    model: InboxModel,
    scope: CoroutineScope,
    conversation: String,
    dismiss: () -> Unit,
    busy: MutableState<Boolean>,
    owner: Int,
    token: String,
    remote: MutableState<JSONObject?>,
    error: MutableState<String?>,
    clear: MutableState<Boolean>
) {
    // Saving needs a finished load with no error, a current draft and at most 8000 characters; for
    // example, an 8001-character body disables this button while draftPreviews shows the length
    // warning.
    val canSave = !(isBusy(busy)) && isCurrentDraft(model, owner, token) && remoteDraft(remote) != null && errorMessage(error) == null && body.length <= 8000
    Button(onClick = {
        if (body.isBlank()) {
            // A blank composer with non-blank cloud text raises the clear flag instead of calling
            // saveDraft, so this button never directly overwrites saved text with nothing; if both
            // are blank, it saves straight away.
            if (remoteDraft(remote)?.optString("body")?.isNotBlank() == true) {
                setClear(clear, true)
            } else {
                saveDraft(scope, busy, model, owner, token, remote, error, conversation, body, dismiss)
            }
        } else {
            saveDraft(scope, busy, model, owner, token, remote, error, conversation, body, dismiss)
        }
    }, enabled = canSave, modifier = Modifier.fillMaxWidth()) { ToolButtonLabel(if (body.isBlank()) "Clear saved draft" else "Save this draft", if (body.isBlank()) PhIcons.Default.DeleteOutline else PhIcons.Default.CloudSync) }
    // Close depends only on busy, so it stays usable after a load error or when the draft is not
    // current.
    OutlinedButton(onClick = dismiss, enabled = !(isBusy(busy)), modifier = Modifier.fillMaxWidth()) { Text(copyText("Close"))
    }
}

@Composable
private fun ColumnScope.draftPreviews(
    body: String,
    model: InboxModel,
    scope: CoroutineScope,
    conversation: String,
    restore: (String) -> Unit,
    remote: MutableState<JSONObject?>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    owner: Int,
    token: String,
    replace: MutableState<Boolean>
) {
    DraftPreview("In your composer", body, "Your composer is empty.")
    // A null remote means nothing is loaded: while busy it reads as loading, otherwise as a failed
    // load.
    remoteDraft(remote)?.let { DraftPreview("Saved in the cloud", it.optString("body"), "No saved text yet.") }
        ?: Text(copyText(if (isBusy(busy)) "Loading saved draft…" else "Saved draft could not be loaded."), style = MaterialTheme.typography.bodyMedium)
    // Same 8000-character limit that canSave uses.
    if (body.length > 8000) Text(copyText("Keep your draft within 8000 characters."), color = MaterialTheme.colorScheme.error)
    errorMessage(error)?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    // Reloading ignores error and remote, so it remains the way to retry after a failed load.
    val canRestore = !(isBusy(busy)) && isCurrentDraft(model, owner, token)
    OutlinedButton(onClick = { loadDraft(scope, busy, model, owner, token, conversation, remote, error) }, enabled = canRestore, modifier = Modifier.fillMaxWidth()) { Text(copyText("Reload saved draft")) }
    // Requiring non-blank cloud text means remote was non-null when this was computed, which the
    // !! in the click handler relies on; a non-blank composer only raises the replace flag, and an
    // empty one is overwritten at once.
    val canOverwriteComposer = !(isBusy(busy)) && isCurrentDraft(model, owner, token) && errorMessage(error) == null && remoteDraft(remote)?.optString("body")?.isNotBlank() == true
    OutlinedButton(onClick = {
        if (body.isNotBlank()) replace.value = true else restore(remoteDraft(remote)!!.getString("body"))
    }, enabled = canOverwriteComposer, modifier = Modifier.fillMaxWidth()) { Text(copyText("Replace composer text")) }
    Text(copyText("One saved draft per conversation. Reload after editing on another device; your composer is kept until you choose to replace it."), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/**
 * Precondition: when the draft is current, remote must hold a JSONObject with a "body" key, or the
 * !! or getString call throws.
 */
private fun restoreIfCurrent(restore: (String) -> Unit, model: InboxModel, owner: Int, token: String, remote: MutableState<JSONObject?>, replace: MutableState<Boolean>) {
    if (isCurrentDraft(model, owner, token)) restore(remoteDraft(remote)!!.getString("body"))
    // The replace flag is cleared whether or not the restore happened, so it does not persist
    // after the draft stops being current.
    setReplace(replace, false)
}
