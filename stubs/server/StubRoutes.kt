// Stand-in for the app's backend, for tries and tests: the /api/mobile/v1/ paths the app calls (health,
// sign-in with two-step codes and Google, registration, password reset, account settings, push, the inbox,
// realtime config and channel grants), the email verification link, and the Pusher messages of the
// realtime socket, each answered from StubState.
package tz.co.julio.replica.stubs.server

import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import tz.co.julio.replica.stubs.server.StubState.Conversation
import tz.co.julio.replica.stubs.server.StubState.Pending
import tz.co.julio.replica.stubs.server.StubState.User

private const val PREFIX = "/api/mobile/v1/"
private const val CREDENTIALS = "These credentials do not match our records."
private const val GOOGLE_FAILED = "Google sign-in could not be verified. Please try again."

internal fun message(text: String) = JSONObject().put("message", text)

internal fun StubState.answer(method: String, target: String, headers: Map<String, String>, body: String): Pair<Int, JSONObject> = synchronized(this) {
    val path = target.substringBefore('?')
    val query = target.substringAfter('?', "").split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
    val host = headers["host"].orEmpty()
    // The email verification link is a web page's path, outside the API.
    if (method == "GET" && path.startsWith("/auth/mobile/verify/")) return verifyEmail(path.removePrefix("/auth/mobile/verify/"), query)
    if (method == "GET" && path.startsWith("/StickerArtwork/")) return stickerArtwork(path)
    if (method == "GET" && path.startsWith("/download/android")) updateAnswer(path, query)?.let { return it }
    if (method == "GET" && path == "/rtc") return mediaRoom(query)
    if (!path.startsWith(PREFIX)) return 404 to message("Not found.")
    val route = "$method ${path.removePrefix(PREFIX)}"
    val input = headers["content-type"].orEmpty().let { if (it.startsWith("multipart/")) multipartInput(it, body) else JSONObject(body.ifBlank { "{}" }) }
    val later = now().epochSecond + 600
    deliverScheduled()
    expireFades()
    // These answer without a token.
    when (route) {
        "GET health" -> return 200 to JSONObject().put("ok", true).put("capabilities", JSONObject().put("multiple_accounts", true))
        "POST auth/login" -> return login(input)
        "POST auth/register" -> return register(input, host)
        "POST auth/login/verification" -> {
            val user = user(input.optString("identifier"))?.takeIf { passwordMatches(it, input.optString("password")) }
                ?: return 422 to message(CREDENTIALS).put("errors", JSONObject().put("identifier", JSONArray().put(CREDENTIALS)))
            val challenge = hex(16)
            codes[challenge] = Pending(user.id, code(), input.optString("device_name"), later)
            send(user.email, "Your sign-in code", codes.getValue(challenge).secret)
            return 200 to JSONObject().put("challenge", challenge)
        }
        "POST auth/verify" -> return verify(input)
        "POST auth/forgot" -> {
            // The same answer whether or not the email has an account.
            users.firstOrNull { it.email.equals(input.optString("email").trim(), true) }?.let { user ->
                val token = hex(32)
                resets[token] = Pending(user.id, user.email, "", now().epochSecond + 3600)
                send(user.email, "Reset your password", "https://$host/auth/mobile/reset#email=${URLEncoder.encode(user.email, "UTF-8")}&token=$token")
            }
            return 200 to JSONObject().put("ok", true)
        }
        "POST auth/reset" -> return reset(input)
        "GET auth/config" -> return 200 to JSONObject().put("google", true).put("client_id", googleClientId)
        "POST auth/google/challenge" -> {
            val challenge = hex(16)
            val nonce = hex(16)
            nonces[challenge] = Pending(0, nonce, input.optString("device_name"), later)
            return 200 to JSONObject().put("challenge", challenge).put("nonce", nonce).put("client_id", googleClientId)
        }
        "POST auth/google" -> return google(input)
        "POST auth/google/browser" -> {
            // The browser's Google pages end with completeGoogleBrowser; until then the flow is pending.
            val flow = hex(16)
            val secret = hex(32)
            flows[flow] = Pending(0, secret, input.optString("device_name"), later)
            return 200 to JSONObject().put("url", "/auth/google/mobile/$flow").put("flow", flow).put("secret", secret)
        }
        "POST auth/google/browser/result" -> {
            val flow = flows[input.optString("flow")]?.takeIf { it.expires > now().epochSecond && same(it.secret, input.optString("secret")) }
                ?: return 422 to message(GOOGLE_FAILED)
            if (flow.user == 0) return 200 to JSONObject().put("pending", true)
            flows.remove(input.optString("flow"))
            return 200 to signIn(user(flow.user), flow.device)
        }
        // The registration form checks its steps before the final request.
        "POST auth/register/identity" -> return checked(registrationErrors(input), "name", "email")
        "POST auth/register/contact" -> return checked(registrationErrors(input), "phone")
    }
    val token = headers["authorization"]?.removePrefix("Bearer ")
    // An unknown or expired token is unauthenticated; one dropped by revoke says it was revoked.
    val user = tokens[token]?.takeIf { it.second > now().epochSecond }?.let { user(it.first) }
        ?: return 401 to if (token in revoked) message("Access revoked.").put("access_revoked", true) else message("Unauthenticated.")
    user.seen = now()
    return when {
        route == "GET auth/me" -> 200 to JSONObject().put("user", json(user))
        route == "POST auth/logout" -> {
            drop(user.id, token)
            200 to JSONObject().put("ok", true)
        }
        route == "GET settings" -> 200 to settings(user, token)
        route == "POST profile/details" -> details(user, token, input)
        route == "POST profile/preferences" -> {
            // The phone is checked as registration checks it.
            checked(registrationErrors(input), "phone").takeIf { it.first != 200 }?.let { return it }
            user.phone = input.optString("phone").replace(Regex("[\\s().-]"), "")
            listOf("phone_discoverable", "share_phone_with_contacts", "allow_calls", "share_status")
                .forEach { user.preferences.put(it, input.optBoolean(it, user.preferences.getBoolean(it))) }
            user.preferences.put("availability", input.optString("availability").ifBlank { user.preferences.getString("availability") })
            200 to JSONObject().put("account", settings(user, token)).put("user", json(user))
        }
        route == "PUT auth/push" -> {
            // A null token or notifications off unregisters this device.
            val push = input.optString("fcm_token").takeIf { it.isNotBlank() && it != "null" && input.optBoolean("notifications_enabled", true) }
            if (push == null) pushes.remove(token) else pushes[token!!] = push
            200 to JSONObject().put("ok", true)
        }
        route == "DELETE push/devices/current" ->
            if (pushes.remove(token) == null) 404 to message("No push device is registered.") else 200 to JSONObject().put("ok", true)
        route == "GET inbox/bootstrap" || route == "GET conversations" -> 200 to page(user, query["before"])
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
        else -> shareAnswer(route, user, input, query) ?: chatAnswer(route, user, input, query) ?: chatListAnswer(route, user, input, query) ?: composerAnswer(route, user, input, query)
            ?: contentAnswer(route, user, input, query) ?: actionsAnswer(route, user, input, query)
            ?: prefsAnswer(route, user, input, token) ?: lockAnswer(route, user, input, query)
            ?: uploadAnswer(route, user, input, query)
            ?: mediaAnswer(route, user, input, query)
            ?: profileAnswer(route, user, input, query)
            ?: stickersAnswer(route, user, input, query)
            ?: photoAnswer(route, user, input, query)
            ?: businessAnswer(route, user, input, query)
            ?: pushAnswer(route, user, input, query)
            ?: fadeAnswer(route, user, input, query)
            ?: contactsAnswer(route, user, input, query)
            ?: callsAnswer(route, user, input, query, host)
            ?: groupsAnswer(route, user, input, query)
            ?: momentsAnswer(route, user, input, query)
            ?: sparksAnswer(route, user, input, query)
            ?: (404 to message("Not found."))
    }
}

private fun StubState.login(input: JSONObject): Pair<Int, JSONObject> {
    val user = user(input.optString("identifier"))
    if (user == null || !passwordMatches(user, input.optString("password"))) {
        return 422 to message(CREDENTIALS).put("errors", JSONObject().put("identifier", JSONArray().put(CREDENTIALS)))
    }
    if (user.twoFactor) {
        val code = input.optString("mfa_code").trim().takeIf { it.isNotEmpty() && it != "null" }
            ?: return 403 to message("Enter the code we send to your email.").put("verification_required", true)
        val issued = codes.entries.firstOrNull { it.value.user == user.id && it.value.expires > now().epochSecond && same(it.value.secret, code) }
        if (issued != null) codes.remove(issued.key) else if (!user.recoveryCodes.remove(code)) {
            return 422 to message("That code is not valid.").put("errors", JSONObject().put("mfa_code", JSONArray().put("That code is not valid.")))
        }
    }
    return 200 to signIn(user, input.optString("device_name"))
}

private fun same(a: String, b: String) = MessageDigest.isEqual(a.toByteArray(), b.toByteArray())

private fun StubState.sha1(text: String) = hex(MessageDigest.getInstance("SHA-1").digest(text.toByteArray()))

// A challenge's emailed code (one use), or an unused recovery code of its user, signs in.
private fun StubState.verify(input: JSONObject): Pair<Int, JSONObject> {
    val recovery = input.optString("recovery_code").isNotBlank()
    val field = if (recovery) "recovery_code" else "code"
    val challenge = codes[input.optString("challenge")]?.takeIf { it.expires > now().epochSecond }
    val code = input.optString(field).trim()
    if (challenge == null || !(if (recovery) user(challenge.user).recoveryCodes.remove(code) else same(challenge.secret, code))) {
        return 422 to message("That code is not valid.").put("errors", JSONObject().put(field, JSONArray().put("That code is not valid.")))
    }
    codes.remove(input.optString("challenge"))
    return 200 to signIn(user(challenge.user), input.optString("device_name"))
}

private fun StubState.reset(input: JSONObject): Pair<Int, JSONObject> {
    val token = input.optString("token")
    val pending = resets[token]?.takeIf { it.expires > now().epochSecond && it.secret.equals(input.optString("email").trim(), true) }
    val password = input.optString("password")
    val errors = JSONObject()
    if (pending == null) errors.put("email", JSONArray().put("This password reset link is invalid or has expired."))
    if (password.length < 8) errors.put("password", JSONArray().put("Use at least 8 characters."))
    if (input.optString("password_confirmation") != password) errors.put("password_confirmation", JSONArray().put("Repeat the same password."))
    if (errors.length() > 0) return 422 to message(errors.getJSONArray(errors.keys().next()).getString(0)).put("errors", errors)
    // The account's reset links are used up, and the new password ends every session of the account.
    val owner = pending!!.user
    resets.values.removeIf { it.user == owner }
    setPassword(user(owner), password)
    drop(owner)
    return 200 to JSONObject().put("reset", true)
}

// The link registration emails: /<user id>/<SHA-1 of the email>?expires=<epoch>&signature=<HMAC of the rest>.
private fun StubState.verifyLink(host: String, user: User): String {
    val rest = "${user.id}/${sha1(user.email)}?expires=${now().epochSecond + 3600}"
    return "https://$host/auth/mobile/verify/$rest&signature=${sign(rest)}"
}

private fun StubState.verifyEmail(rest: String, query: Map<String, String>): Pair<Int, JSONObject> {
    val user = users.firstOrNull { it.id.toString() == rest.substringBefore('/') }
    val signed = "$rest?expires=${query["expires"]}"
    if (user == null || rest.substringAfter('/') != sha1(user.email) || (query["expires"]?.toLongOrNull() ?: 0) < now().epochSecond ||
        !same(sign(signed), query["signature"].orEmpty())
    ) return 403 to message("This verification link is invalid or has expired.")
    user.emailVerified = true
    return 200 to JSONObject().put("verified", true)
}

// The ID token's signature is not checked: the stub has no Google keys. Its issuer, audience, email and
// the nonce of a live challenge (one use) are.
private fun StubState.google(input: JSONObject): Pair<Int, JSONObject> {
    val challenge = nonces.remove(input.optString("challenge"))?.takeIf { it.expires > now().epochSecond }
    val claims = runCatching {
        JSONObject(String(Base64.getUrlDecoder().decode(input.optString("id_token").split('.').also { require(it.size == 3) }[1]), Charsets.UTF_8))
    }.getOrNull()
    // Google's own rules for checking an ID token also accept the issuer accounts.google.com
    // without the https scheme, and they reject a token whose exp time has passed. This stub
    // accepts only the https issuer and never reads exp, so an expired token signed for a live
    // nonce still signs in.
    if (challenge == null || claims == null || claims.optString("iss") != "https://accounts.google.com" || claims.optString("aud") != googleClientId ||
        claims.optString("nonce") != challenge.secret || !claims.optBoolean("email_verified") || '@' !in claims.optString("email")
    ) return 422 to message(GOOGLE_FAILED)
    return 200 to signIn(googleUser(claims.getString("email"), claims.optString("name")), challenge.device)
}

// The account screen's data: profile, two-step, the signed-in devices and preferences.
private fun StubState.settings(user: User, token: String?): JSONObject = JSONObject()
    .put("profile", JSONObject().put("first_name", user.firstName).put("last_name", user.lastName).put("username", user.username)
        .put("email", user.email).put("email_verified", user.emailVerified))
    .put("mfa_enabled", user.twoFactor)
    .put("devices", JSONArray(tokens.filter { it.value.first == user.id && it.value.second > now().epochSecond }.keys.mapNotNull { key ->
        devices[key]?.let { JSONObject().put("id", it.id).put("name", it.name).put("current", key == token) }
    }))
    .put("web_sessions", JSONArray())
    .put("push_registered", token in pushes)
    .put("preferences", JSONObject(user.preferences.toString()))

private fun StubState.details(user: User, token: String?, input: JSONObject): Pair<Int, JSONObject> {
    if (!input.optBoolean("skip")) {
        val first = input.optString("first_name").trim()
        val last = input.optString("last_name").trim()
        val username = input.optString("username").trim()
        val errors = JSONObject()
        if (first.isEmpty()) errors.put("first_name", JSONArray().put("Enter your first name."))
        if (last.isEmpty()) errors.put("last_name", JSONArray().put("Enter your last name."))
        if (!Regex("[a-z0-9_]{3,30}").matches(username)) errors.put("username", JSONArray().put("Use 3–30 letters, numbers or underscores."))
        else if (users.any { it !== user && it.username == username }) errors.put("username", JSONArray().put("That username is taken."))
        if (errors.length() > 0) return 422 to message(errors.getJSONArray(errors.keys().next()).getString(0)).put("errors", errors)
        user.firstName = first
        user.lastName = last
        user.username = username
        user.name = "$first $last"
    }
    user.profileRequired = false
    return 200 to JSONObject().put("account", settings(user, token)).put("user", json(user))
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
    if (users.any { it.email.equals(email, true) }) fail("email", "This email already has an account.")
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

private fun StubState.register(input: JSONObject, host: String): Pair<Int, JSONObject> {
    val errors = registrationErrors(input)
    if (errors.length() > 0) {
        return 422 to message(errors.getJSONArray(errors.keys().next()).getString(0)).put("errors", errors)
    }
    val phone = input.optString("phone").replace(Regex("[\\s().-]"), "")
    val user = addUser(input.optString("name").trim(), input.optString("email").trim(), phone, input.optString("password"))
    user.preferences.put("phone_discoverable", input.optBoolean("discoverable", true)).put("share_phone_with_contacts", input.optBoolean("share_phone", true))
    send(user.email, "Verify your email", verifyLink(host, user))
    return 200 to signIn(user, input.optString("device_name"))
}

// The user's conversations, latest activity first, 25 a page. The cursor is the last row's sort key,
// and the next page holds the rows sorting after it.
private fun StubState.page(user: User, before: String?): JSONObject {
    fun key(chat: Conversation) = "%013d.%s".format(activity(chat).toEpochMilli(), chat.id)
    val rows = conversations.filter { user.id in it.members && it.id !in user.archived + user.hidden + user.deleted }.sortedByDescending(::key)
        .filter { before == null || key(it) < before }
    val shown = rows.take(25)
    return JSONObject().put("conversations", JSONArray(shown.map { row(it, user) }))
        .put("cursor", if (rows.size > shown.size) key(shown.last()) else JSONObject.NULL)
}

private fun activity(chat: Conversation) = chat.messages.lastOrNull()?.at ?: chat.created

// A row of the chat list as the viewer sees it.
internal fun StubState.row(chat: Conversation, viewer: User): JSONObject {
    val direct = chat.title.isBlank() && chat.members.size == 2
    return JSONObject().put("id", chat.id).put("type", if (direct) "direct" else "group").put("status", "active")
        // The group's maker owns it.
        .put("role", if (chat.members.first() == viewer.id) "owner" else "member")
        // A chat without a title is named after its other members.
        .put("name", chat.title.ifBlank { chat.members.filter { it != viewer.id }.joinToString { viewer.names[it] ?: user(it).name } })
        .put("preview", chat.messages.lastOrNull()?.body.orEmpty())
        .put("last_message_at", activity(chat).toString())
        // There is no read marker yet: every message from someone else counts as unread.
        .put("unread", chat.messages.count { it.sender != viewer.id })
        .put("pinned", chat.id in viewer.pinned)
        .also { if (direct) presence(it, user(chat.members.first { member -> member != viewer.id })) }
        .also { row -> chat.photo?.let { row.put("avatar_url", "/api/mobile/v1/groups/${chat.id}/photo?v=${it.id}") } }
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
                synchronized(this) { listeners[socketId]?.channels?.add(channel) }
                JSONObject().put("event", "pusher_internal:subscription_succeeded").put("channel", channel).put("data", "{}")
            } else {
                JSONObject().put("event", "pusher:error").put("data", JSONObject().put("code", 4009).put("message", "Subscription to $channel was not authorized."))
            }
        }
        else -> null
    }
}
