/*
 * Refreshes the message that an event's payload points to, then may set a reaction burst for a
 * reaction from another user in the active conversation.
 */
package tz.co.julio.replica

import kotlinx.coroutines.flow.update
import org.json.JSONObject

suspend fun InboxModel.handleReactionEvent(event: JSONObject) {
    val payload = event.optJSONObject("payload") ?: return
    // This refresh runs before the kind check, so any event with a payload triggers it; a missing
    // message_id reads as 0.
    refreshMessage(payload.optInt("message_id"))

    if (event.optString("kind") != "reaction") {
        return
    }

    if (event.optString("conversation_id") != mutable.value.active) {
        return
    }

    if (payload.optInt("user_id") == app.session.userId) {
        return
    }

    // optString gives the text "null" for a JSON null, so that text and an empty string both count
    // as no emoji.
    val emoji = payload.optString("reaction")
        .takeIf { it != "null" && it.isNotEmpty() }

    if (emoji != null && shouldBurstReaction(emoji, mutable.value.extras)) {
        mutable.update {
            it.copy(reactionBurst = reactionEmoji(payload.getString("reaction")))
        }
    }
}
