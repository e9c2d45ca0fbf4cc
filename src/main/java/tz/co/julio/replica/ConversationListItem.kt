/*
 * Renders one row of the chat list from a conversation's JSON. When the row first shows a
 * conversation id, it loads that chat's saved draft in an effect and passes it, with a discover
 * flag, to the preview. A tap selects the row and a long press opens its menu. A typing indicator
 * replaces the preview while someone types. The right edge shows a radio button in pick mode, or
 * otherwise an unread badge when the count is above zero.
 */
package tz.co.julio.replica

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Badge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * A chat row: avatar, name with its pin, the typing text or the draft or last-message preview, the
 * peer's presence, and the unread count, or a choice mark where rows are picked.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ConversationListItem(
    conversation: JSONObject,
    selected: Boolean,
    offline: Boolean,
    typing: String?,
    selectable: Boolean,
    onSelect: () -> Unit,
    onMenu: () -> Unit,
    model: InboxModel,
) {
    // A missing "unread" reads as 0, so the chat counts as read. This flag drives both the title's
    // style and whether the badge appears.
    val unread = conversation.optInt("unread") > 0
    // The map starts empty, so the preview first renders without a draft until the effect below
    // fills it.
    val drafts = remember { mutableStateOf(emptyMap<String, String>()) }
    // Held here so it survives recomposition; it is handed to ConversationListPreview as state.
    val discover = remember { mutableStateOf(false) }
    // The effect is keyed on the id alone, so it reruns when a recycled row shows another chat,
    // but not when other fields such as the preview or the unread count change. It loads drafts
    // for a one-item list under the signed-in user's id.
    LaunchedEffect(conversation.optString("id")) { drafts.value = loadConversationDrafts(listOf(conversation), model, model.app.session.userId) }
    Row(
        Modifier.fillMaxWidth().combinedClickable(onLongClick = onMenu, onClick = onSelect).padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        ConversationListAvatar(conversation, model, false)
        Column(Modifier.weight(1f)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // fill = false lets the title take only the width it needs, up to what remains.
                // The pin therefore sits right after a short name and still fits beside a long
                // one.
                Column(Modifier.weight(1f, fill = false)) { ConversationListTitle(conversation, unread) }
                if (conversation.optBoolean("pinned")) PinBadge()
            }
            // The typing text takes the preview's place entirely, so a draft or last message is
            // hidden while someone types.
            if (typing != null) Text(typing, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
            else ConversationListPreview(conversation, false, drafts, discover)
            // Presence is the server's word, so it is left out while offline.
            if (!offline) PresenceBadge(conversation.optJSONArray("presence"), conversation.optInt("peer_id"))
        }
        // In pick mode the radio button replaces the unread badge, and tapping the button calls
        // the same onSelect as tapping the row.
        if (selectable) RadioButton(selected, onSelect)
        else if (unread) Badge { Text(conversation.optInt("unread").toString()) }
    }
}
