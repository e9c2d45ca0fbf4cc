/*
 * Draws a conversation row's avatar through Avatar, 40 in compact rows and 48 otherwise.
 */
package tz.co.julio.replica

import androidx.compose.runtime.Composable
import org.json.JSONObject

/** Conversation avatar. */
@Composable
internal fun ConversationListAvatar(
    item: JSONObject,
    model: InboxModel,
    compact: Boolean,
) {
    // An empty or literal "null" avatar_url falls back to group_avatar_url.
    Avatar(
        item.optString("avatar_url").takeIf { it.isNotEmpty() && it != "null" }
            ?: item.optString("group_avatar_url"),
        item.optString("name"),
        model,
        if (compact) 40 else 48,
    )
}
