// Stand-in for the app's backend, for tries and tests: the Sparks collections. An account's bookmark
// collections (messages of its chats), its group templates and the group a template starts, its meeting
// recaps (the call recaps it saved), and the recent messages of a chat to pick from. Each kind the app makes
// needs its extra turned on.
package tz.co.julio.replica.stubs.server

import java.util.WeakHashMap
import org.json.JSONArray
import org.json.JSONObject
import tz.co.julio.replica.stubs.server.StubState.User

// The extra each kind of collection needs.
private val KIND_EXTRAS = mapOf("collection" to "bulk-bookmarks", "template" to "group-templates", "highlights" to "meeting-highlights")

// Every account's collections ({id, owner, kind, name, description, image_seed, messages: [[chat, message id]]}).
private val stores = WeakHashMap<StubState, ArrayList<JSONObject>>()
internal val StubState.collections: ArrayList<JSONObject> get() = synchronized(stores) { stores.getOrPut(this) { ArrayList() } }

/** A call recap the user saved, kept beside their collections as a meeting recap: each decision and action a row. */
internal fun StubState.saveRecap(user: User, title: String, chat: String, lines: List<String>) {
    collections += JSONObject().put("id", collections.size + 1).put("owner", user.id).put("kind", "highlights").put("name", title)
        .put("recap", JSONArray(lines.mapIndexed { index, line -> JSONObject().put("id", index + 1).put("body", line).put("chat_id", chat) }))
}

internal fun StubState.collectionsAnswer(route: String, user: User, input: JSONObject, query: Map<String, String>): Pair<Int, JSONObject>? {
    val parts = route.substringAfter(' ').split('/')
    val method = route.substringBefore(' ')
    if (parts.size == 4 && parts[1] == "chats" && parts[3] == "messages" && method == "GET") {
        val chat = memberChat(parts[2], user) ?: return 404 to message("This conversation is not available.")
        val limit = query["limit"]?.toIntOrNull()?.coerceIn(1, 100) ?: 50
        return 200 to JSONObject().put("items", JSONArray(chat.messages.takeLast(limit).reversed().map { JSONObject().put("id", it.id).put("body", it.body) }))
    }
    if (parts.getOrNull(1) != "collections") return null
    val mine = collections.filter { it.getInt("owner") == user.id }
    return when ("$method ${parts.drop(2).joinToString("/")}") {
        "GET " -> 200 to JSONObject().put("items", JSONArray(mine.map { JSONObject(it.toString()).apply { remove("owner"); remove("messages"); remove("recap") } }))
        "POST " -> {
            val kind = input.optString("kind")
            val extra = KIND_EXTRAS[kind] ?: return 422 to message("Choose a kind of collection.")
            if (extra !in extrasOn(user)) return 403 to message("Turn this extra on in Sparks first.")
            val name = input.optString("name").trim()
            if (name.isEmpty() || name.length > 60) return 422 to message("Give the collection a name of up to 60 characters.")
            val ids = input.optJSONArray("message_ids")?.let { array -> List(array.length()) { array.optInt(it) } }.orEmpty()
            // A bookmark collection holds one or more messages of the account's own chats.
            val messages = ids.map { id -> conversations.firstOrNull { chat -> user.id in chat.members && chat.messages.any { it.id == id } }?.let { JSONArray().put(it.id).put(id) } ?: return 422 to message("Choose messages from your chats.") }
            if (kind == "collection" && messages.isEmpty()) return 422 to message("Choose at least one message.")
            val made = JSONObject().put("id", collections.size + 1).put("owner", user.id).put("kind", kind).put("name", name)
                .put("description", input.optString("description").trim()).put("image_seed", input.optString("image_seed")).put("messages", JSONArray(messages))
            collections += made
            201 to JSONObject(made.toString()).apply { remove("owner"); remove("messages") }
        }
        "POST template" -> {
            // A template starts a group of the account and the people it invites from its connections.
            val template = mine.firstOrNull { it.getString("kind") == "template" && it.getInt("id") == input.optInt("template_id") } ?: return 404 to message("This template is no longer there.")
            if ("group-templates" !in extrasOn(user)) return 403 to message("Turn this extra on in Sparks first.")
            val invited = input.optJSONArray("memberships")?.let { array -> List(array.length()) { array.optInt(it) } }.orEmpty()
                .map { id -> users.firstOrNull { it.id == id && it.id != user.id } ?: return 422 to message("Choose people from your connections.") }
            if (invited.isEmpty()) return 422 to message("Choose at least one person for the private invite.")
            val chat = addConversation(input.optString("name").trim().ifEmpty { template.getString("name") }, listOf(user.email) + invited.map { it.email })
            201 to JSONObject().put("conversation_id", chat.id)
        }
        else -> {
            // A collection's messages that are still in a chat of the account.
            if (method != "GET" || parts.size != 3) return null
            val collection = mine.firstOrNull { it.getInt("id").toString() == parts[2] } ?: return null
            collection.optJSONArray("recap")?.let { return 200 to JSONObject().put("items", it) }
            val saved = collection.getJSONArray("messages").let { array -> List(array.length()) { array.getJSONArray(it) } }.mapNotNull { pair ->
                val chat = memberChat(pair.getString(0), user) ?: return@mapNotNull null
                chat.messages.firstOrNull { it.id == pair.getInt(1) }?.let { JSONObject().put("id", it.id).put("message_id", it.id).put("chat_id", chat.id).put("body", it.body) }
            }
            200 to JSONObject().put("items", JSONArray(saved))
        }
    }
}
