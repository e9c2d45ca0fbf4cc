// Stand-in for the app's backend, for tries and tests: the chat list's paths: a member's own archive,
// hide, delete and mute of a chat, the presence shown on direct rows, checking an ID, starting a
// chat or group, and message search across the member's chats.
package tz.co.julio.replica.stubs.server

import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import tz.co.julio.replica.stubs.server.StubState.User

private const val NO_ID = "No one has this ID."

internal fun StubState.chatListAnswer(route: String, user: User, input: JSONObject, query: Map<String, String>): Pair<Int, JSONObject>? {
    when (route) {
        "POST identities/verify" -> {
            val found = user(input.optString("replica_id"))?.takeIf { it.id != user.id } ?: return 422 to message(NO_ID)
            return 200 to JSONObject().put("identity", JSONObject().put("id", found.id).put("name", found.name).put("replica_id", found.replicaId))
        }
        "POST conversations" -> return create(user, input)
        "GET sparks/search" -> {
            if ("cross-chat-search" !in user.extras) return 403 to message("Search across chats is a Sparks extra.")
            return 200 to search(user, query["query"].orEmpty().trim(), query["before"]?.toIntOrNull() ?: Int.MAX_VALUE)
        }
    }
    // conversations/{id}[/action]; chatAnswer has already refused chats the user is not in.
    val parts = route.substringAfter(' ').split('/')
    if (parts[0] != "conversations" || parts.size !in 2..3) return null
    val id = parts[1]
    return when (route.substringBefore(' ') + " " + parts.drop(2).joinToString("/")) {
        // Archive moves the chat to Archived, or brings it back.
        "POST archive" -> {
            if (!user.archived.remove(id)) user.archived += id
            200 to JSONObject().put("archived", id in user.archived)
        }
        "POST hide" -> {
            user.hidden += id
            200 to JSONObject().put("hidden", true)
        }
        "DELETE " -> {
            user.deleted += id
            200 to JSONObject().put("deleted", true)
        }
        "POST mute" -> {
            val seconds = input.optLong("seconds")
            when {
                seconds == 0L -> user.muted -= id
                seconds == -1L -> user.muted[id] = -1
                seconds > 0 -> user.muted[id] = now().epochSecond + seconds
                else -> return 422 to message("Choose how long to mute.")
            }
            200 to JSONObject().put("muted_until", user.muted[id] ?: JSONObject.NULL)
        }
        else -> null
    }
}

// The peer's presence on a direct row, while they share their status: online while their socket has
// joined their channel, and minutes since they last asked anything.
internal fun StubState.presence(row: JSONObject, peer: User) {
    if (!peer.preferences.optBoolean("share_status")) return
    val availability = peer.preferences.optString("availability", "around")
    val hint = JSONObject().put("user_id", peer.id).put("online", listeners.values.any { "private-user.${peer.id}" in it.channels })
        .put("automatic", availability == "around").put("availability", availability)
    peer.seen?.let { hint.put("age_minutes", Duration.between(it, now()).toMinutes()) }
    row.put("peer_id", peer.id).put("presence", JSONArray().put(hint))
}

// A direct chat with one person (the one already there, if any), or a named group; members come by
// ID or user id.
internal fun StubState.create(user: User, input: JSONObject): Pair<Int, JSONObject> {
    val ids = input.optJSONArray("identities") ?: JSONArray()
    val contacts = input.optJSONArray("contact_ids") ?: JSONArray()
    val others = List(ids.length()) { user(ids.getString(it)) ?: return 422 to message(NO_ID) } +
        List(contacts.length()) { i -> users.firstOrNull { it.id == contacts.optInt(i) } ?: return 422 to message("That contact has no account.") }
    val members = (listOf(user) + others).distinct()
    val group = input.optString("type") == "group"
    // The user's own chat, with no one else in it.
    if (input.optString("type") == "self") return 201 to JSONObject().put("conversation_id", (conversations.firstOrNull { it.members == listOf(user.id) } ?: addConversation(user.name, listOf(user.email))).id)
    if (group && input.optString("name").isBlank()) return 422 to message("Name the group.")
    if (!group && members.size != 2) return 422 to message("A direct chat is with one other person.")
    val chat = conversations.takeIf { !group }?.firstOrNull { it.title.isBlank() && it.members.toSet() == members.map { m -> m.id }.toSet() }
        ?: addConversation(if (group) input.optString("name").trim() else "", members.map { it.email })
    user.deleted -= chat.id
    return 201 to JSONObject().put("conversation_id", chat.id)
}

// Messages holding the text in the user's chats, newest first, 20 a page; "before" is the next page's cursor, 0 at the end.
private fun StubState.search(user: User, text: String, before: Int): JSONObject {
    val hits = conversations.filter { user.id in it.members }
        .flatMap { chat -> chat.messages.filter { it.id < before && text.isNotEmpty() && it.body.contains(text, true) }.map { chat to it } }
        .sortedByDescending { it.second.id }
    val shown = hits.take(20)
    return JSONObject().put("messages", JSONArray(shown.map { (chat, hit) -> json(hit).put("conversation_id", chat.id).put("conversation_name", row(chat, user).getString("name")) }))
        .put("before", if (hits.size > shown.size) shown.last().second.id else 0)
}
