// Stand-in for the app's backend, for tries and tests: a conversation, its members and its messages in
// pages by sequence, sending (a repeated client id answers the message already made), read markers and
// the sync that brings an open chat up to date.
package tz.co.julio.replica.stubs.server

import org.json.JSONArray
import org.json.JSONObject
import tz.co.julio.replica.stubs.server.StubState.Conversation
import tz.co.julio.replica.stubs.server.StubState.Message
import tz.co.julio.replica.stubs.server.StubState.User

// A message as its chat's members see it; an open-once message's text and files come only through opening it.
internal fun StubState.json(message: Message): JSONObject = JSONObject().put("id", message.id).put("sequence", message.sequence)
    .put("body", if (message.fade?.optString("rule") == "once") "" else message.body).put("sender_id", message.sender).put("sender_name", user(message.sender).name)
    .put("created_at", message.at.toString()).put("client_id", message.clientId)
    .put("reactions", JSONArray(message.reactions.map { (user, reaction) -> JSONObject().put("user_id", user).put("reaction", reaction) }))
    .put("edited_at", message.editedAt?.toString() ?: JSONObject.NULL).put("is_forwarded", message.forwarded).put("sticker_id", message.sticker ?: JSONObject.NULL)
    .put("resources", JSONArray(if (message.fade?.optString("rule") == "once") emptyList() else message.resources.map(::json))).apply { message.fade?.let { put("fade", it) } }
    .apply { message.reference?.let { shared -> shared.keys().forEach { put(it, shared.get(it)) } } }

// A chat the user is in; another user's chat is not found, as an unknown one.
internal fun StubState.memberChat(id: String, user: User): Conversation? = conversations.firstOrNull { it.id == id && user.id in it.members }

internal fun StubState.chatAnswer(route: String, user: User, input: JSONObject, query: Map<String, String>): Pair<Int, JSONObject>? {
    val parts = route.substringAfter(' ').split('/')
    if (parts[0] != "conversations" || parts.size < 2) return null
    val chat = memberChat(parts[1], user) ?: return 404 to message("This conversation is not available.")
    return when (route.substringBefore(' ') + " " + parts.drop(2).joinToString("/")) {
        "GET " -> 200 to groupDetails(chat, user, row(chat, user))
        "GET members" -> 200 to JSONObject().put("members", JSONArray(chat.members.map { json(user(it)) }))
        "GET messages" -> {
            // The newest messages before the given sequence, oldest first.
            val limit = query["limit"]?.toIntOrNull()?.coerceIn(1, 100) ?: 50
            val before = query["before"]?.toLongOrNull() ?: Long.MAX_VALUE
            val earlier = chat.messages.filter { it.sequence < before }
            val shown = earlier.takeLast(limit)
            200 to JSONObject().put("has_more", earlier.size > shown.size).put("messages", JSONArray(shown.map(::json)))
        }
        "POST messages" -> {
            val body = input.optString("body").trim()
            val files = uploaded(user, input.optJSONArray("resources"))
            if (body.isEmpty() && files.isEmpty() && input.optString("sticker_id").let { it.isBlank() || it == "null" }) return 422 to message("Write a message first.")
            val client = input.optString("client_id")
            val message = chat.messages.firstOrNull { client.isNotBlank() && it.clientId == client && it.sender == user.id }
                ?: post(chat, user, body, client).also { it.resources += files; it.sticker = input.optString("sticker_id").takeIf { id -> id.isNotBlank() && id != "null" }; it.fade = fadeFor(chat, user, input.optJSONObject("fade")) }
            201 to JSONObject().put("message", json(message))
        }
        "POST read" -> 200 to JSONObject().put("ok", true)
        "POST sync" -> 200 to sync(chat, input)
        else -> null
    }
}

// What the client lacks: the messages after the newest sequence it holds.
private fun StubState.sync(chat: Conversation, input: JSONObject): JSONObject {
    val after = input.optLong("after")
    return JSONObject().put("messages", JSONArray(chat.messages.filter { it.sequence > after }.map(::json)))
}
