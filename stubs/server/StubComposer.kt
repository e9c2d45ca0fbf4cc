// Stand-in for the app's backend, for tries and tests: the composer tools' paths. Organisers (quick
// replies among them) with the Sparks extras the account holds, each member's cloud draft of a chat with
// its revision, and scheduled messages, posted by the first request after their time.
package tz.co.julio.replica.stubs.server

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject
import tz.co.julio.replica.stubs.server.StubState.Draft
import tz.co.julio.replica.stubs.server.StubState.Scheduled
import tz.co.julio.replica.stubs.server.StubState.User

private const val LIMIT = 8000

internal fun StubState.composerAnswer(route: String, user: User, input: JSONObject, query: Map<String, String>): Pair<Int, JSONObject>? {
    val parts = route.substringAfter(' ').split('/')
    val method = route.substringBefore(' ')
    return when {
        route == "GET sparks/organisers" -> 200 to JSONObject().put("enabled_features", JSONArray(user.extras.sorted())).put("items", JSONArray(user.organisers))
        parts.size == 3 && parts[0] == "conversations" && parts[2] == "draft" -> {
            val chat = memberChat(parts[1], user) ?: return 404 to message("This conversation is not available.")
            if ("draft-sync" !in user.extras) return 403 to message("Turn on Cross-device drafts in Sparks first.")
            val draft = chat.drafts.getOrPut(user.id) { Draft() }
            when (method) {
                "GET" -> 200 to json(draft)
                "PUT" -> {
                    val body = input.optString("body")
                    if (body.length > LIMIT) return 422 to message("Keep your draft within $LIMIT characters.")
                    // A save over a revision the client never saw would lose another device's text.
                    if (input.optInt("revision", -1) != draft.revision) return 409 to message("The cloud draft changed on another device. Reload it, then save.")
                    draft.body = body
                    draft.revision++
                    draft.updated = now()
                    200 to json(draft)
                }
                else -> null
            }
        }
        route == "GET sparks/scheduled" ->
            200 to JSONObject().put("items", JSONArray(scheduled.filter { it.user == user.id }.sortedBy { it.sendAt }.map(::json)))
        route == "POST sparks/scheduled" -> schedule(user, input)
        method == "DELETE" && parts.size == 3 && parts[0] == "sparks" && parts[1] == "scheduled" -> {
            val row = scheduled.firstOrNull { it.id.toString() == parts[2] && it.user == user.id } ?: return 404 to message("This scheduled message was already sent or cancelled.")
            scheduled.remove(row)
            200 to JSONObject().put("ok", true)
        }
        else -> null
    }
}

private fun json(draft: Draft) = JSONObject().put("body", draft.body).put("revision", draft.revision).put("updated", draft.updated?.toString() ?: JSONObject.NULL)

private fun json(row: Scheduled) = JSONObject().put("id", row.id).put("conversation_id", row.conversation.id).put("body", row.body)
    .put("scheduled_at", row.sendAt.toString()).put("status", "scheduled")

// The same limits as the app: some text, at most 8000 characters, more than a minute and at most 30 days ahead.
private fun StubState.schedule(user: User, input: JSONObject): Pair<Int, JSONObject> {
    if ("scheduled-messages" !in user.extras) return 403 to message("Turn on Scheduled messages in Sparks first.")
    val chat = memberChat(input.optString("conversation_id"), user)
        ?: return 404 to message("This conversation is not available.")
    val body = input.optString("body").trim()
    val at = runCatching { Instant.parse(input.optString("send_at")) }.getOrNull()
    val error = when {
        body.isEmpty() -> "Write a message first."
        body.length > LIMIT -> "Keep your message within $LIMIT characters."
        at == null || !at.isAfter(now().plusSeconds(60)) || at.isAfter(now().plusSeconds(30L * 24 * 3600)) -> "Choose at least one minute and less than 30 days ahead."
        else -> null
    }
    if (error != null) return 422 to message(error)
    // A repeated client token answers the message already scheduled.
    val token = input.optString("client_token")
    val row = scheduled.firstOrNull { token.isNotBlank() && it.clientToken == token && it.user == user.id }
        ?: Scheduled(++scheduledIds, user.id, chat, body, token, at!!).also { scheduled += it }
    return 201 to json(row)
}

// Posts each scheduled message whose time has come, as its sender.
internal fun StubState.deliverScheduled() {
    val due = scheduled.filter { !it.sendAt.isAfter(now()) }
    scheduled -= due.toSet()
    due.forEach { post(it.conversation, user(it.user), it.body, it.clientToken) }
}
