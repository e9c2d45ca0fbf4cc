/*
 * Builds a map from conversation id to its saved composer draft text, read from model.app.history
 * for the given owner.
 */
package tz.co.julio.replica

import kotlinx.coroutines.coroutineScope
import org.json.JSONObject

/** Preload persisted composer drafts in a single pass. */
suspend fun loadConversationDrafts(
    items: List<JSONObject>,
    model: InboxModel,
    owner: Int,
): Map<String, String> = coroutineScope {
    // Business chats are skipped. Drafts that are missing or blank after trimming are left out.
    items
        .filter { it.optString("type") != "business" }
        .mapNotNull { chat ->
            val body = model.app.history
                .read(composerDraftKey("data", chat.optString("id"), null), owner)
                ?.optString("body")
                ?.trim()
                ?.takeIf(String::isNotBlank)
                ?: return@mapNotNull null
            // For a duplicate id, toMap keeps the later pair's draft.
            chat.optString("id") to body
        }
        .toMap()
}
