package tz.co.julio.replica

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.json.JSONObject

// Tap a row to toggle its selection. Up to five chats can be picked;
// rows stay enabled while already chosen so they can be deselected,
// and everything is locked while a send is in progress.
@Composable
internal fun LazyItemScope.MessageForwardPickerItem(
    items: List<Any?>,
    index: Int,
    chosen: MutableState<Set<String>>,
    sending: MutableState<Boolean>,
    model: InboxModel,
) {
    // Throws if the row is not a JSONObject or has no "id"; display fields use optString instead.
    val chat = items[index] as JSONObject
    val id = chat.getString("id")
    val contains = chosen.value.contains(id)
    // With four chosen, unchosen rows stay enabled; with five, only the chosen rows do.
    val enabled = !sending.value && (contains || chosen.value.size < 5)

    // Keyed on contains so the callback removes rather than re-adds after the selection flips.
    val onClick = remember(contains, id) {
        { toggleChosen(contains, id, sending, chosen) }
    }

    ListItem(
        headlineContent = { ForwardChatName(chat) },
        modifier = Modifier.clickable(enabled = enabled, onClick = onClick),
        supportingContent = { ForwardChatDetail(chat) },
        leadingContent = { ForwardChatAvatar(chat, model) },
        trailingContent = { ForwardChatCheckbox(contains, id, sending, chosen) },
    )
}

private fun toggleChosen(
    contains: Boolean,
    id: String,
    sending: MutableState<Boolean>,
    chosen: MutableState<Set<String>>,
) {
    // Rechecked here so a tap arriving after a send starts, or a sixth chat, leaves the selection unchanged.
    if (sending.value || !contains && chosen.value.size >= 5) return
    // Assigns a new set so the state change is seen and rows recompose.
    chosen.value = if (contains) chosen.value - id else chosen.value + id
}

@Composable
private fun ForwardChatName(chat: JSONObject) {
    Text(chat.optString("name"))
}

@Composable
private fun ForwardChatDetail(chat: JSONObject) {
    Text(chat.optString("id"))
}

@Composable
private fun ForwardChatAvatar(chat: JSONObject, model: InboxModel) {
    Text(chat.optString("name").take(1))
}

@Composable
private fun ForwardChatCheckbox(
    contains: Boolean,
    id: String,
    sending: MutableState<Boolean>,
    chosen: MutableState<Set<String>>,
) {
    Checkbox(
        checked = contains,
        onCheckedChange = { toggleChosen(contains, id, sending, chosen) },
        enabled = !sending.value && (contains || chosen.value.size < 5),
    )
}
