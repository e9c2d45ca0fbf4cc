/*
 * A dialog for setting this account's private name for a contact. The draft starts from the saved
 * profile in fresh when there is one, else from the person passed in, filtered through
 * PersonProfilePolicy.shared. Save marks the dialog busy and hands the draft and every state
 * holder to saveDisplayName in a coroutine. While busy, the dialog cannot be dismissed and the
 * field is disabled. An error shows under the field until the next keystroke clears it.
 */
package tz.co.julio.replica

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The user's own name for a person, which only this account sees. editName holds the dialog open;
 * saveDisplayName closes it on success and leaves the saved profile in fresh.
 */
@Composable
internal fun ContactNameDialog(model: InboxModel, person: JSONObject, fresh: MutableState<JSONObject?>, editName: MutableState<Boolean>) {
    // remember has no keys, so the draft is read once when the dialog enters composition; later
    // changes to fresh or person do not overwrite what is being typed.
    val nameDraft = remember { mutableStateOf(PersonProfilePolicy.shared((fresh.value ?: person).optString("display_name")).orEmpty()) }
    // An empty string means no error; the error text below is shown only when this is non-empty.
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // This scope belongs to the dialog's composition, so a save still running when the dialog
    // leaves composition is cancelled with it.
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = { if (!busy.value) editName.value = false },
        title = { Text(copyText("Name this contact")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // This is the registered name from person, not fresh, so it stays the name the
                // contact chose even after a custom name is saved.
                Text(copyText("Registered as") + " " + person.optString("name"))
                // Each edit clears the error, so a failed save's message does not linger over a
                // changed draft.
                OutlinedTextField(nameDraft.value, { nameDraft.value = it; error.value = "" }, enabled = !busy.value, singleLine = true,
                    label = { Text(copyText("My name for this contact")) })
                Text(copyText("Only you will see this name. Their registered name will not change."), style = MaterialTheme.typography.bodySmall)
                if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = {
            TextButton({
                // busy is set synchronously, before the coroutine starts, so the Save button,
                // Cancel and the field all disable on the next frame and a second tap cannot
                // launch a second save.
                busy.value = true
                // optInt gives 0 when person has no "id"; saveDisplayName receives the same
                // holders so it can close the dialog, fill fresh or report an error.
                scope.launch { saveDisplayName(model, person.optInt("id"), person, nameDraft, fresh, editName, error, busy) }
            }, enabled = !busy.value && nameDraft.value.isNotBlank()) { Text(copyText("Save")) }
        },
        dismissButton = { TextButton({ editName.value = false }, enabled = !busy.value) { Text(copyText("Cancel")) } },
    )
}
