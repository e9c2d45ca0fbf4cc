// Stand-in for the app's backend, for tries and tests: one message fetched again, the files sent with
// messages, which a member of their chat downloads or sees as a preview, and open-once messages, which a recipient opens once under a
// lease (its photo shows only under that lease) and then closes, spending the message.
package tz.co.julio.replica.stubs.server

import org.json.JSONArray
import org.json.JSONObject
import tz.co.julio.replica.stubs.server.StubState.Message
import tz.co.julio.replica.stubs.server.StubState.Resource
import tz.co.julio.replica.stubs.server.StubState.User

// An answer of file bytes rather than JSON (see StubServer.respond).
internal fun fileAnswer(bytes: ByteArray, type: String): JSONObject = JSONObject().put("bytes", bytes).put("type", type)

// A file as the app reads it on a message.
internal fun json(resource: Resource): JSONObject = JSONObject().put("id", resource.id).put("title", resource.title)
    .put("mime_type", resource.mime).put("size", resource.bytes.size).put("download_ready", true).put("media_version", "1")
    .put("download_path", "library/resources/${resource.id}/download").put("preview_url", "/api/mobile/v1/library/resources/${resource.id}/preview")

// A file sent with a message, for a try or a test.
fun StubState.attach(message: Message, title: String, mime: String, bytes: ByteArray): Resource =
    synchronized(this) { Resource(hex(12), title, mime, bytes).also { message.resources += it } }

internal fun StubState.contentAnswer(route: String, user: User, input: JSONObject, query: Map<String, String>): Pair<Int, JSONObject>? {
    val method = route.substringBefore(' ')
    val parts = route.substringAfter(' ').split('/')
    if (method == "GET" && parts.size == 4 && parts[0] == "library" && parts[1] == "resources" && parts[3] in setOf("download", "preview")) {
        // Only a member of a chat the file was sent in gets it.
        val message = conversations.filter { user.id in it.members }.flatMap { it.messages }.firstOrNull { it.resources.any { file -> file.id == parts[2] } }
            ?: return 404 to message("This file is not available.")
        if (message.fade?.optString("rule") == "once" && (message.lease == null || query["lease"] != message.lease)) return 403 to message("This photo is no longer available.")
        val file = message.resources.first { it.id == parts[2] }
        return 200 to fileAnswer(file.bytes, file.mime)
    }
    if (method == "GET" && parts.size == 4 && parts[0] == "conversations" && parts[2] == "messages") {
        val chat = memberChat(parts[1], user) ?: return 404 to message("This conversation is not available.")
        val message = chat.messages.firstOrNull { it.id.toString() == parts[3] } ?: return 404 to message("This message is not available.")
        return 200 to JSONObject().put("message", json(message))
    }
    if (method != "POST" || parts.size != 5 || parts[0] != "conversations" || parts[2] != "messages" || parts[4] !in setOf("open", "close")) return null
    val chat = memberChat(parts[1], user) ?: return 404 to message("This conversation is not available.")
    val message = chat.messages.firstOrNull { it.id.toString() == parts[3] && it.fade?.optString("rule") == "once" }
        ?: return 404 to message("This message is not available.")
    if (message.sender == user.id) return 403 to message("Only the recipient can open this.")
    val fade = message.fade!!
    if (parts[4] == "close") {
        // Closing ends the lease and spends the message for everyone in the chat.
        if (message.lease == null) return 422 to message("This message is not open.")
        message.lease = null
        fade.put("expired", true)
        changed(chat, user.id, JSONObject().put("kind", "message").put("message_id", message.id))
        return 200 to JSONObject().put("ok", true)
    }
    if (fade.optBoolean("expired") || message.lease != null) return 422 to message("This message was already opened.")
    message.lease = hex(32)
    val photos = message.resources.filter { it.mime.startsWith("image/") }.map { JSONObject().put("path", "/api/mobile/v1/library/resources/${it.id}/preview") }
    return 200 to JSONObject().put("lease", message.lease).put("body", message.body).put("photos", JSONArray(photos))
}
