/*
 * Renders a conversation row's secondary line. In discover mode it shows the group's description;
 * otherwise it shows a saved draft if one exists, else the server preview.
 */
package tz.co.julio.replica

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextOverflow
import org.json.JSONObject

/** Conversation preview, local draft or group description. */
@Composable
internal fun ConversationListPreview(
    item: JSONObject,
    compact: Boolean,
    localDrafts: MutableState<Map<String, String>>,
    discover: MutableState<Boolean>,
) {
    // The key is the conversation id, as loadConversationDrafts produces.
    val draft = localDrafts.value[item.optString("id")]
    val description = if (discover.value) {
        item.optString("description")
    } else {
        // A 200-character draft shows "Draft · " plus its first 90 characters, and Text then
        // ellipsizes past one or two lines.
        draft?.let { "Draft · ${it.take(90)}" }
            ?: item.optString("preview")
    }
    Text(
        description,
        maxLines = if (compact) 1 else 2,
        overflow = TextOverflow.Ellipsis,
        color = if (draft != null) {
            MaterialTheme.colorScheme.primary
        } else {
            MaterialTheme.colorScheme.onSurfaceVariant
        },
        style = MaterialTheme.typography.bodyMedium,
    )
}
