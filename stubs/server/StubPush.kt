// Stand-in for the app's backend, for tries and tests: push. The data the server sends through FCM to each
// device that registered a token (auth/push) when a message, a reply reminder, a business reply, personal
// activity, a group event, a Together reminder or a release happens, kept in `fcm` as FCM carries it; and the
// paths the push jobs call: a conversation's changes after a cursor, a notified message's preview and its read
// or reply action, a business thread, a personal notice and a group's events.
package tz.co.julio.replica.stubs.server

import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import tz.co.julio.replica.stubs.server.StubState.Conversation
import tz.co.julio.replica.stubs.server.StubState.Message
import tz.co.julio.replica.stubs.server.StubState.User

// To each device the user registered for push, with the recipient the app checks against its account.
fun StubState.push(user: User, data: JSONObject) = synchronized(this) {
    tokens.filter { it.value.first == user.id }.keys.mapNotNull { pushes[it] }
        .forEach { fcm += it to JSONObject(data.toString()).put("recipient", user.id.toString()) }
}

// What FCM hands the device with this token, oldest first; FCM's data are strings.
fun StubState.delivered(fcmToken: String): List<Map<String, String>> = synchronized(this) {
    fcm.filter { it.first == fcmToken }.map { (_, data) -> data.keys().asSequence().associateWith { data.get(it).toString() } }
}

internal fun StubState.pushMessage(chat: Conversation, sender: User, message: Message) = chat.members.filter { it != sender.id }
    .forEach { push(user(it), JSONObject().put("type", "message").put("conversation_id", chat.id).put("message_id", message.id)) }

// Reply reminders whose time has come go out once, as the server's clock would send them.
fun StubState.sendDueReminders() = synchronized(this) {
    val due = reminders.filter { runCatching { !Instant.parse(it.getString("remind_at")).isAfter(now()) }.getOrDefault(false) }
    reminders -= due.toSet()
    due.forEach { push(user(it.getInt("user_id")), JSONObject().put("type", "reply-reminder").put("conversation_id", it.getString("conversation_id")).put("message_id", it.getInt("message_id"))) }
}

// A business's chat with a customer; each reply from the business reaches the customer's devices.
fun StubState.addBusinessThread(customer: User, business: String): String = synchronized(this) {
    UUID.randomUUID().toString().also { businessThreads[it] = JSONObject().put("id", it).put("user_id", customer.id).put("business_name", business).put("messages", JSONArray()) }
}

fun StubState.businessReply(thread: String, body: String) = synchronized(this) {
    val item = businessThreads.getValue(thread)
    item.getJSONArray("messages").put(JSONObject().put("body", body).put("from_business", true).put("created_at", now().toString()))
    push(user(item.getInt("user_id")), JSONObject().put("type", "business-message").put("thread_id", thread))
}

// Activity on the user's personal feed (a like, a comment on a post), told at once.
fun StubState.personalActivity(user: User, title: String, body: String, post: Int): String = synchronized(this) {
    UUID.randomUUID().toString().also {
        personalNotices[it] = JSONObject().put("id", it).put("user_id", user.id).put("title", title).put("body", body).put("post_id", post)
        push(user, JSONObject().put("type", "personal-activity").put("id", it))
    }
}

// A group's event, each member's answer, and its reminder to those going or maybe going.
fun StubState.addGroupEvent(chat: Conversation, title: String, endsAt: Instant): JSONObject = synchronized(this) {
    JSONObject().put("id", groupEvents.size + 1).put("conversation_id", chat.id).put("kind", "event").put("title", title)
        .put("ends_at", endsAt.toString()).put("closed", false).put("rsvps", JSONObject()).also { groupEvents += it }
}

fun StubState.rsvp(event: JSONObject, user: User, answer: String) = synchronized(this) { event.getJSONObject("rsvps").put(user.id.toString(), answer) }

fun StubState.remindGroupEvent(event: JSONObject) = synchronized(this) {
    val rsvps = event.getJSONObject("rsvps")
    rsvps.keys().asSequence().filter { rsvps.getString(it) in listOf("going", "maybe") }.forEach {
        push(user(it.toInt()), JSONObject().put("type", "group-event").put("conversation_id", event.getString("conversation_id")).put("tool_id", event.getInt("id")))
    }
}

// Together: the plans waiting in the hub, or a step of a chat's plan given to the user.
fun StubState.remindTogether(user: User, chat: Conversation? = null, plan: Int = 0) = push(user,
    if (chat == null) JSONObject().put("type", "together") else JSONObject().put("type", "together-assignment").put("conversation_id", chat.id).put("plan_id", plan))

// A new release, told to every registered device.
fun StubState.announceRelease(version: String, code: Int) = synchronized(this) {
    users.forEach { push(it, JSONObject().put("type", "release").put("version", version).put("version_code", code)) }
}

internal fun StubState.pushAnswer(route: String, user: User, input: JSONObject, query: Map<String, String>): Pair<Int, JSONObject>? {
    val method = route.substringBefore(' ')
    val parts = route.substringAfter(' ').split('/')
    return when {
        route.matches(Regex("POST conversations/[^/]+/changes")) -> {
            val chat = memberChat(parts[1], user) ?: return 404 to message("This conversation is not available.")
            changes(chat, input)
        }
        // notifications/{conversation}/messages/{id}, and its action
        parts[0] == "notifications" && parts.size in 4..5 && parts[2] == "messages" -> {
            val chat = memberChat(parts[1], user) ?: return 404 to message("This conversation is not available.")
            val item = chat.messages.firstOrNull { it.id.toString() == parts[3] } ?: return 404 to message("This message is not available.")
            when {
                method == "GET" && parts.size == 4 -> 200 to JSONObject().put("sender_name", user(item.sender).name)
                    .put("conversation_name", chat.title.ifBlank { null } ?: JSONObject.NULL)
                    // An open-once message shows only when opened.
                    .put("preview_allowed", item.fade?.optString("rule") != "once").put("body", if (item.fade?.optString("rule") == "once") "" else item.body)
                method == "POST" && parts.size == 5 && parts[4] == "action" -> notificationAction(chat, item, user, input)
                else -> null
            }
        }
        route.startsWith("GET business-threads/") -> {
            val thread = businessThreads[parts[1]]?.takeIf { it.getInt("user_id") == user.id } ?: return 404 to message("This chat is not available.")
            200 to JSONObject().put("thread", thread)
        }
        route.startsWith("GET personal-notifications/") -> {
            val notice = personalNotices[parts[1]]?.takeIf { it.getInt("user_id") == user.id } ?: return 404 to message("This notification is not available.")
            200 to JSONObject().put("notification", notice)
        }
        else -> null
    }
}

// The messages after the cursor (a sequence), or without one those the phone doesn't hold, 50 a page, and the
// ones it holds that are gone.
private fun StubState.changes(chat: Conversation, input: JSONObject): Pair<Int, JSONObject> {
    val cursor = input.optString("cursor").toLongOrNull()
    val known = input.optJSONArray("known")?.let { ids -> List(ids.length()) { ids.getInt(it) } }.orEmpty().toSet()
    val newer = chat.messages.filter { if (cursor != null) it.sequence > cursor else it.id !in known }
    val page = newer.take(50)
    val last = page.lastOrNull()?.sequence ?: cursor ?: chat.messages.lastOrNull()?.sequence ?: 0L
    return 200 to JSONObject().put("cursor", last.toString()).put("version", last).put("messages", JSONArray(page.map(::json)))
        .put("removed", JSONArray(if (cursor == null) known - chat.messages.map { it.id }.toSet() else emptySet<Int>()))
        .put("has_more", newer.size > page.size)
}

// Read marks the chat read up to the message; a reply is sent once for its client id.
private fun StubState.notificationAction(chat: Conversation, item: Message, user: User, input: JSONObject): Pair<Int, JSONObject> = when (input.optString("action")) {
    "read" -> {
        notificationReads.merge("${user.id}:${chat.id}", item.id, ::maxOf)
        200 to JSONObject().put("ok", true)
    }
    "reply" -> {
        val body = input.optString("body").trim()
        if (body.isEmpty() || body.length > 1000) 422 to message("Write a reply of up to 1000 characters.")
        else {
            val client = input.optString("client_id")
            val reply = chat.messages.firstOrNull { client.isNotBlank() && it.clientId == client && it.sender == user.id } ?: post(chat, user, body, client)
            201 to JSONObject().put("message", json(reply))
        }
    }
    else -> 422 to message("Choose read or reply.")
}
