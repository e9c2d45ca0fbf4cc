// Stand-in for the app's backend, for tries and tests: the /api/mobile/v1/ paths the app calls (health,
// sign-in, registration, the inbox, realtime config and channel grants) and the Pusher messages of the
// realtime socket, each answered from StubState.
package tz.co.julio.replica.stubs.server

import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject
import tz.co.julio.replica.stubs.server.StubState.Conversation
import tz.co.julio.replica.stubs.server.StubState.User

private const val PREFIX = "/api/mobile/v1/"
private const val CREDENTIALS = "These credentials do not match our records."

private fun message(text: String) = JSONObject().put("message", text)

internal fun StubState.answer(method: String, target: String, headers: Map<String, String>, body: String): Pair<Int, JSONObject> = synchronized(this) {
    val path = target.substringBefore('?')
    val query = target.substringAfter('?', "").split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
    if (!path.startsWith(PREFIX)) return 404 to message("Not found.")
    val route = "$method ${path.removePrefix(PREFIX)}"
    val input = JSONObject(body.ifBlank { "{}" })
    // These answer without a token.
    when (route) {
        "GET health" -> return 200 to JSONObject().put("ok", true).put("capabilities", JSONObject().put("multiple_accounts", true))
        "POST auth/login" -> return login(input)
        "POST auth/register" -> return register(input)
        // This stand-in offers no Google sign-in.
        "GET auth/config" -> return 200 to JSONObject().put("google", false)
        // The registration form checks its steps before the final request.
        "POST auth/register/identity" -> return checked(registrationErrors(input), "name", "email")
        "POST auth/register/contact" -> return checked(registrationErrors(input), "phone")
    }
    val token = headers["authorization"]?.removePrefix("Bearer ")
    // An unknown, revoked or expired token is unauthenticated.
    val user = tokens[token]?.takeIf { it.second > now().epochSecond }?.let { user(it.first) }
        ?: return 401 to message("Unauthenticated.")
    return when {
        route == "GET auth/me" -> 200 to JSONObject().put("user", json(user))
        route == "POST auth/logout" -> {
            tokens.remove(token)
            200 to JSONObject().put("ok", true)
        }
        route == "GET inbox/bootstrap" || route == "GET conversations" -> 200 to page(user, query["before"])
        route.matches(Regex("GET conversations/[^/]+")) -> {
            // Another user's conversation is not found, as an unknown one.
            val chat = conversations.firstOrNull { it.id == route.substringAfter('/') && user.id in it.members }
                ?: return 404 to message("This conversation is not available.")
            200 to row(chat, user).put("membership", JSONObject().put("status", "active"))
        }
        route.matches(Regex("GET conversations/[^/]+/messages")) -> {
            val chat = conversations.firstOrNull { it.id == route.split('/')[1] && user.id in it.members }
                ?: return 404 to message("This conversation is not available.")
            // The newest messages, oldest first; the sequence is the message's place in its chat.
            val limit = query["limit"]?.toIntOrNull()?.coerceIn(1, 100) ?: 50
            val shown = chat.messages.withIndex().toList().takeLast(limit)
            200 to JSONObject().put("has_more", chat.messages.size > shown.size).put("messages", JSONArray(shown.map { (index, item) ->
                JSONObject().put("id", item.id).put("sequence", index + 1).put("body", item.body).put("sender_id", item.sender)
                    .put("sender_name", user(item.sender).name).put("created_at", item.at.toString())
            }))
        }
        route == "GET realtime/config" -> {
            // The socket is this same server, reached as the request reached it.
            val host = headers["host"].orEmpty()
            200 to JSONObject().put("host", host.substringBeforeLast(':')).put("port", host.substringAfterLast(':', "443").toInt())
                .put("key", realtimeKey).put("tls", true).put("channel", "private-user.${user.id}")
        }
        route == "POST realtime/auth" -> {
            // Only the user's own channel is granted.
            val channel = input.optString("channel_name")
            if (channel != "private-user.${user.id}") return 403 to message("This channel is not yours.")
            200 to JSONObject().put("auth", grant(input.optString("socket_id"), channel))
        }
        else -> 404 to message("Not found.")
    }
}

private fun StubState.login(input: JSONObject): Pair<Int, JSONObject> {
    val user = user(input.optString("identifier"))
    if (user == null || !passwordMatches(user, input.optString("password"))) {
        return 422 to message(CREDENTIALS).put("errors", JSONObject().put("identifier", JSONArray().put(CREDENTIALS)))
    }
    return 200 to signIn(user)
}

// The same rules as the app's own form checks, and an email is registered once.
private fun StubState.registrationErrors(input: JSONObject): JSONObject {
    val email = input.optString("email").trim()
    val phone = input.optString("phone").replace(Regex("[\\s().-]"), "")
    val password = input.optString("password")
    val errors = JSONObject()
    fun fail(field: String, text: String) {
        if (!errors.has(field)) errors.put(field, JSONArray().put(text))
    }
    if (input.optString("name").isBlank()) fail("name", "Enter your name.")
    if (!Regex("[^\\s@]+@[^\\s@]+\\.[^\\s@]+").matches(email)) fail("email", "Enter a valid email.")
    if (users.any { it.email.equals(email, true) }) fail("email", "This email already has a Ciao account.")
    if (!Regex("\\+[1-9][0-9]{6,14}").matches(phone)) fail("phone", "Include your country code, for example +255712345678.")
    if (password.length < 8) fail("password", "Use at least 8 characters.")
    if (input.optString("password_confirmation") != password) fail("password_confirmation", "Repeat the same password.")
    return errors
}

// Refuses with the first error among the given fields, if any.
private fun checked(errors: JSONObject, vararg fields: String): Pair<Int, JSONObject> {
    val field = fields.firstOrNull(errors::has) ?: return 200 to JSONObject().put("ok", true)
    return 422 to message(errors.getJSONArray(field).getString(0)).put("errors", JSONObject().put(field, errors.getJSONArray(field)))
}

private fun StubState.register(input: JSONObject): Pair<Int, JSONObject> {
    val errors = registrationErrors(input)
    if (errors.length() > 0) {
        return 422 to message(errors.getJSONArray(errors.keys().next()).getString(0)).put("errors", errors)
    }
    val phone = input.optString("phone").replace(Regex("[\\s().-]"), "")
    return 200 to signIn(addUser(input.optString("name").trim(), input.optString("email").trim(), phone, input.optString("password")))
}

// The user's conversations, latest activity first, 25 a page. The cursor is the last row's sort key,
// and the next page holds the rows sorting after it.
private fun StubState.page(user: User, before: String?): JSONObject {
    fun key(chat: Conversation) = "%013d.%s".format(activity(chat).toEpochMilli(), chat.id)
    val rows = conversations.filter { user.id in it.members }.sortedByDescending(::key)
        .filter { before == null || key(it) < before }
    val shown = rows.take(25)
    return JSONObject().put("conversations", JSONArray(shown.map { row(it, user) }))
        .put("cursor", if (rows.size > shown.size) key(shown.last()) else JSONObject.NULL)
}

private fun activity(chat: Conversation) = chat.messages.lastOrNull()?.at ?: chat.created

// A row of the chat list as the viewer sees it.
private fun StubState.row(chat: Conversation, viewer: User): JSONObject {
    val direct = chat.title.isBlank() && chat.members.size == 2
    return JSONObject().put("id", chat.id).put("type", if (direct) "direct" else "group")
        // A chat without a title is named after its other members.
        .put("name", chat.title.ifBlank { chat.members.filter { it != viewer.id }.joinToString { user(it).name } })
        .put("preview", chat.messages.lastOrNull()?.body.orEmpty())
        .put("last_message_at", activity(chat).toString())
        // There is no read marker yet: every message from someone else counts as unread.
        .put("unread", chat.messages.count { it.sender != viewer.id })
}

// The answer to one client message on the realtime socket, or null when none is due.
internal fun StubState.pusher(socketId: String, event: JSONObject): JSONObject? {
    val data = event.optJSONObject("data") ?: JSONObject()
    return when (event.optString("event")) {
        "pusher:ping" -> JSONObject().put("event", "pusher:pong").put("data", "{}")
        "pusher:subscribe" -> {
            // A channel is joined only with the grant realtime/auth signed for this socket and channel.
            val channel = data.optString("channel")
            if (data.optString("auth") == grant(socketId, channel)) {
                JSONObject().put("event", "pusher_internal:subscription_succeeded").put("channel", channel).put("data", "{}")
            } else {
                JSONObject().put("event", "pusher:error").put("data", JSONObject().put("code", 4009).put("message", "Subscription to $channel was not authorized."))
            }
        }
        else -> null
    }
}
