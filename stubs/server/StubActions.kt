// Stand-in for the app's backend, for tries and tests: what can be done to a message. Reactions, edits
// by the sender, deletion for everyone held for an undo window until committed, reply reminders, Moments
// Together, reports, forwarding to other chats, and translation. The translation is a plain stand-in: no
// translator is at hand here, so it swaps the words of a small glossary and leaves every other word as it is.
package tz.co.julio.replica.stubs.server

import org.json.JSONArray
import org.json.JSONObject
import tz.co.julio.replica.stubs.server.StubState.Conversation
import tz.co.julio.replica.stubs.server.StubState.Message
import tz.co.julio.replica.stubs.server.StubState.User

private val languages = listOf("en" to "English", "sw" to "Kiswahili", "fr" to "Français")

// English words with their Kiswahili and French.
private val glossary = mapOf(
    "hello" to listOf("habari", "bonjour"), "thanks" to listOf("asante", "merci"), "yes" to listOf("ndiyo", "oui"),
    "no" to listOf("hapana", "non"), "friend" to listOf("rafiki", "ami"), "good" to listOf("nzuri", "bon"),
    "morning" to listOf("asubuhi", "matin"), "tomorrow" to listOf("kesho", "demain"), "today" to listOf("leo", "aujourd'hui"),
    "water" to listOf("maji", "eau"), "food" to listOf("chakula", "nourriture"), "home" to listOf("nyumbani", "maison"),
)

internal fun StubState.actionsAnswer(route: String, user: User, input: JSONObject, query: Map<String, String>): Pair<Int, JSONObject>? {
    when (route) {
        "GET translation/languages" -> return 200 to JSONObject().put("languages", JSONArray(languages.map { JSONObject().put("code", it.first).put("name", it.second) }))
        "POST reports" -> {
            val subject = input.optString("subject_type") + ":" + input.optString("subject_id")
            if (!input.optBoolean("consent") || input.optString("description").trim().length !in 5..2000) return 422 to message("Give a reason of at least 5 characters and consent.")
            // One open report per person and subject.
            if (reports.any { it.getInt("user_id") == user.id && it.getString("subject") == subject }) return 409 to message("You already have an open report for this item.")
            reports += JSONObject(input.toString()).put("user_id", user.id).put("subject", subject)
            return 201 to JSONObject().put("ok", true)
        }
    }
    val method = route.substringBefore(' ')
    val parts = route.substringAfter(' ').split('/')
    if (parts[0] != "conversations" || parts.size < 3) return null
    // The chat answer has already refused chats the user is not in.
    val chat = conversations.first { it.id == parts[1] && user.id in it.members }
    if (parts[2] == "message-deletions") return deletion(chat, user, method, parts.getOrNull(3), input)
    if (route.endsWith("/moments-together") && method == "POST") {
        chat.messages.firstOrNull { it.id == input.optInt("message_id") } ?: return 404 to message("This message is not available.")
        moments += JSONObject(input.toString()).put("conversation_id", chat.id).put("user_id", user.id)
        return 201 to JSONObject().put("ok", true)
    }
    if (parts[2] != "messages" || parts.size < 4) return null
    val item = chat.messages.firstOrNull { it.id == parts[3].toIntOrNull() } ?: return 404 to message("This message is not available.")
    return when (method + " " + parts.drop(4).joinToString("/")) {
        "PATCH " -> {
            if (item.sender != user.id) return 403 to message("Only the sender can edit a message.")
            val body = input.optString("body").trim().ifEmpty { return 422 to message("Write a message first.") }
            item.body = body
            item.editedAt = now()
            changed(chat, user.id, JSONObject().put("kind", "edit").put("payload", JSONObject().put("message_id", item.id)))
            200 to JSONObject().put("message", json(item))
        }
        // One reaction per person: the same one again takes it back.
        "POST reactions" -> {
            val kind = input.optString("reaction").ifBlank { return 422 to message("Choose a reaction.") }
            if (item.reactions[user.id] == kind) item.reactions.remove(user.id) else item.reactions[user.id] = kind
            changed(chat, user.id, JSONObject().put("kind", "reaction").put("payload", JSONObject().put("message_id", item.id)
                .put("user_id", user.id).put("reaction", item.reactions[user.id] ?: JSONObject.NULL)))
            200 to JSONObject().put("message", json(item))
        }
        "POST reply-reminder" -> {
            reminders += JSONObject().put("user_id", user.id).put("conversation_id", chat.id).put("message_id", item.id).put("remind_at", input.optString("remind_at"))
            201 to JSONObject().put("ok", true)
        }
        "GET forward-targets" -> 200 to forwardTargets(chat, user, query)
        "POST forward" -> forward(chat, item, user, input)
        "POST translate" -> {
            if (!input.optBoolean("consent")) return 422 to message("Consent is needed to translate.")
            val target = input.optString("target").takeIf { code -> languages.any { it.first == code } } ?: return 422 to message("This language is not available.")
            200 to JSONObject().put("translatedText", translate(item.body, target))
        }
        else -> null
    }
}

// A delete for everyone is held with an undo window; committing it removes the message for all members.
private fun StubState.deletion(chat: Conversation, user: User, method: String, id: String?, input: JSONObject): Pair<Int, JSONObject>? {
    if (method != "POST") return null
    if (id == null) {
        val item = chat.messages.firstOrNull { it.id == input.optInt("message_id") } ?: return 404 to message("This message is not available.")
        if (item.sender != user.id) return 403 to message("Only the sender can delete a message for everyone.")
        val deletion = JSONObject().put("id", hex(8)).put("message_id", item.id).put("undo_ms", 5000).put("conversation_id", chat.id).put("user_id", user.id)
        deletions[deletion.getString("id")] = deletion
        return 201 to deletion
    }
    val deletion = deletions[id]?.takeIf { it.getString("conversation_id") == chat.id && it.getInt("user_id") == user.id }
        ?: return 404 to message("This deletion is not available.")
    deletions.remove(id)
    chat.messages.removeIf { it.id == deletion.getInt("message_id") }
    changed(chat, user.id, JSONObject().put("kind", "deletion").put("payload", JSONObject().put("message_id", deletion.getInt("message_id"))))
    return 200 to JSONObject().put("ok", true)
}

// The user's other chats whose name holds the search, 20 a page in id order after the cursor.
private fun StubState.forwardTargets(source: Conversation, user: User, query: Map<String, String>): JSONObject {
    val search = query["search"].orEmpty().trim()
    val rows = conversations.filter { user.id in it.members && it.id != source.id }.map { row(it, user) }
        .filter { it.getString("name").contains(search, true) }.sortedBy { it.getString("id") }
        .filter { query["before"] == null || it.getString("id") > query.getValue("before") }
    val shown = rows.take(20)
    return JSONObject().put("conversations", JSONArray(shown)).put("cursor", if (rows.size > shown.size) shown.last().getString("id") else JSONObject.NULL)
}

// Up to five chats; a repeated request id answers what the first one did.
private fun StubState.forward(source: Conversation, item: Message, user: User, input: JSONObject): Pair<Int, JSONObject> {
    val request = input.optString("request_id")
    forwards[request]?.let { return 200 to it }
    val ids = input.optJSONArray("conversation_ids") ?: JSONArray()
    if (ids.length() !in 1..5) return 422 to message("Choose one to five chats.")
    val results = JSONArray()
    repeat(ids.length()) { index ->
        val target = memberChat(ids.optString(index), user)?.takeIf { it.id != source.id }
        val copy = target?.let { post(it, user, item.body).also { message -> message.forwarded = true } }
        results.put(JSONObject().put("conversation_id", ids.optString(index)).put("status", if (copy == null) "not_found" else "ok")
            .put("message_id", copy?.id ?: JSONObject.NULL))
    }
    return 200 to JSONObject().put("results", results).also { if (request.isNotBlank()) forwards[request] = it }
}

// Each glossary word in any of the three languages becomes the target's; the rest stays.
private fun translate(text: String, target: String): String = Regex("\\p{L}+").replace(text) { match ->
    val word = match.value.lowercase()
    val english = glossary.entries.firstOrNull { word == it.key || word in it.value }?.key ?: return@replace match.value
    val swapped = if (target == "en") english else glossary.getValue(english)[if (target == "sw") 0 else 1]
    if (match.value[0].isUpperCase()) swapped.replaceFirstChar(Char::uppercase) else swapped
}
