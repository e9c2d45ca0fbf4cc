/*
 * Shows a conversation's name on one ellipsized line, bold when unread and medium weight
 * otherwise.
 */
package tz.co.julio.replica

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import org.json.JSONObject

/** Conversation title label. */
@Composable
internal fun ConversationListTitle(
    item: JSONObject,
    unread: Boolean,
) {
    // A missing name gives an empty string from optString, so the label is blank rather than
    // failing.
    Text(
        item.optString("name"),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        fontWeight = if (unread) FontWeight.Bold else FontWeight.Medium,
        style = MaterialTheme.typography.titleMedium,
    )
}
