// Stand-in for the app's backend, for tries and tests: temporary (fade) messages. A chat's default
// lifespan, the shared-expiry collections of the Fade extra and their extensions, the lifespan a sent
// message takes, and expiry: at its time a message loses its content, and without a Trace it goes.
package tz.co.julio.replica.stubs.server

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject
import tz.co.julio.replica.stubs.server.StubState.Conversation
import tz.co.julio.replica.stubs.server.StubState.User

private val RULES = setOf("keep", "seen", "reply", "time", "inactive", "action", "once", "call", "meeting")
private val PREMIUM = setOf("inactive", "action", "once", "call", "meeting")

internal fun StubState.fadeAnswer(route: String, user: User, input: JSONObject, query: Map<String, String>): Pair<Int, JSONObject>? {
    val parts = route.substringAfter(' ').split('/')
    if (parts[0] != "conversations" || parts.getOrNull(2) != "fade") return null
    val chat = memberChat(parts[1], user) ?: return 404 to message("This conversation is not available.")
    val premium = "replica-fade" in user.extras
    return when (route.substringBefore(' ') + " " + parts.drop(3).joinToString("/")) {
        "PUT policy" -> {
            policyError(input, premium)?.let { return 422 to message(it) }
            chat.fadePolicy = input.takeIf { it.optString("rule") != "keep" }
            200 to JSONObject().put("policy", chat.fadePolicy ?: JSONObject().put("rule", "keep"))
        }
        "GET collections" -> if (!premium) 403 to message("Fade collections are a Sparks extra.")
            else 200 to JSONObject().put("collections", JSONArray(chat.fadeCollections))
        "POST collections" -> {
            if (!premium) return 403 to message("Fade collections are a Sparks extra.")
            val fade = input.optJSONObject("fade") ?: JSONObject()
            val seconds = fade.optLong("seconds")
            if (input.optString("name").isBlank() || fade.optString("rule") != "time" || seconds !in 60..604800) return 422 to message("Choose a name and a time between a minute and 7 days.")
            // One expiry shared by every message sent into the collection.
            val collection = JSONObject().put("id", hex(8)).put("name", input.getString("name").trim()).put("policy", fade)
                .put("expires_at", now().plusSeconds(seconds).toString()).put("default_extension_seconds", 1800)
            chat.fadeCollections += collection
            201 to collection
        }
        "POST extensions" -> {
            if (!premium) return 403 to message("Fade collections are a Sparks extra.")
            val collection = chat.fadeCollections.firstOrNull { it.getString("id") == input.optString("collection") } ?: return 404 to message("This collection has ended.")
            val seconds = input.optLong("seconds").takeIf { it in 60..86400 } ?: return 422 to message("Extend by a minute to a day.")
            val members = chat.messages.filter { it.fade?.optString("collection") == collection.getString("id") && it.fade?.optBoolean("expired") == false }
            // The latest message alone, or the collection's shared expiry and every message in it.
            val extended = if (input.optString("rule") == "last_custom") listOfNotNull(members.lastOrNull()) else members.also {
                collection.put("expires_at", Instant.parse(collection.getString("expires_at")).plusSeconds(seconds).toString())
            }
            extended.forEach { it.fade!!.put("expires_at", Instant.parse(it.fade!!.getString("expires_at")).plusSeconds(seconds).toString()) }
            200 to JSONObject().put("collection", collection).put("extended", extended.size)
        }
        else -> if (route.startsWith("DELETE ") && parts.size == 5 && parts[3] == "collections") {
            if (!chat.fadeCollections.removeIf { it.getString("id") == parts[4] }) 404 to message("This collection has ended.")
            else 200 to JSONObject().put("deleted", true)
        } else null
    }
}

private fun policyError(policy: JSONObject, premium: Boolean): String? {
    val rule = policy.optString("rule")
    return when {
        rule !in RULES -> "Choose when the message disappears."
        rule in PREMIUM && !premium -> "This Fade rule is a Sparks extra."
        rule == "time" && policy.optLong("seconds") !in 60..604800 -> "Choose a time between a minute and 7 days."
        else -> null
    }
}

// The lifespan a new message takes: its own policy, else the chat's default; a time or a collection
// gives it an expiry. Null for a message kept normally.
internal fun StubState.fadeFor(chat: Conversation, user: User, policy: JSONObject?): JSONObject? {
    val chosen = policy ?: chat.fadePolicy ?: return null
    if (chosen.optString("rule", "keep") == "keep" || policyError(chosen, "replica-fade" in user.extras) != null) return null
    val fade = JSONObject().put("rule", chosen.getString("rule")).put("trace", chosen.optBoolean("trace", true)).put("expired", false)
    val collection = chat.fadeCollections.firstOrNull { it.getString("id") == chosen.optString("collection") }
    when {
        collection != null -> fade.put("collection", collection.getString("id")).put("expires_at", collection.getString("expires_at"))
        fade.getString("rule") == "time" -> fade.put("expires_at", now().plusSeconds(chosen.getLong("seconds")).toString())
    }
    return fade
}

// Messages whose time has come: marked expired and emptied, or gone when they keep no Trace; ended
// collections go too.
internal fun StubState.expireFades() {
    val now = now()
    conversations.forEach { chat ->
        val due = chat.messages.filter { message ->
            message.fade?.let { !it.optBoolean("expired") && it.has("expires_at") && !Instant.parse(it.getString("expires_at")).isAfter(now) } == true
        }
        due.forEach { message ->
            message.fade!!.put("expired", true)
            message.body = ""
            message.resources.clear()
            if (!message.fade!!.optBoolean("trace", true)) chat.messages.remove(message)
            changed(chat, 0, JSONObject().put("kind", "fade").put("message_id", message.id))
        }
        chat.fadeCollections.removeIf { Instant.parse(it.getString("expires_at")).isBefore(now) }
    }
}
