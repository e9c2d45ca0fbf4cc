package tz.co.julio.replica

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/** A new chat with people by their Ciao IDs; a group name makes it a group. The new chat opens. */
@Composable
internal fun ConversationListNewChat(model: InboxModel, dismiss: () -> Unit) {
    var ids by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var contacts by remember { mutableStateOf(emptySet<Int>()) }
    AlertDialog(
        onDismissRequest = dismiss,
        title = { Text(copyText("New chat")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedTextField(ids, { ids = it }, label = { Text(copyText("Ciao IDs, separated by commas")) }, singleLine = true)
                OutlinedTextField(name, { name = it; if (it.isBlank()) contacts = emptySet() }, label = { Text(copyText("Group name (for a group)")) }, singleLine = true)
                // A group also takes people this account is connected with.
                if (name.isNotBlank()) GroupConnectionsPicker(model, contacts) { contacts = it }
            }
        },
        confirmButton = {
            // The model's scope carries on as the chat opens and this dialog leaves.
            Button({
                model.viewModelScope.launch { runCatching { model.createConversation(ids, name, "", false, "", contacts) }.onFailure(model::failure) }
                dismiss()
            }, enabled = ids.isNotBlank() || contacts.isNotEmpty()) { Text(copyText("Start chat")) }
        },
        dismissButton = { TextButton(dismiss) { Text(copyText("Cancel")) } },
    )
}
