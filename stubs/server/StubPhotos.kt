// Stand-in for the app's backend, for tries and tests: profile and group photos. A photo comes in one
// multipart request (field "photo", an image of at most 2 MiB); the user or group chat then carries its
// address, new with each photo, where it is served.
package tz.co.julio.replica.stubs.server

import org.json.JSONObject
import tz.co.julio.replica.stubs.server.StubState.Resource
import tz.co.julio.replica.stubs.server.StubState.User

internal fun StubState.photoAnswer(route: String, user: User, input: JSONObject, query: Map<String, String>): Pair<Int, JSONObject>? {
    val method = route.substringBefore(' ')
    val parts = route.substringAfter(' ').split('/')
    if (method == "GET" && parts.size == 2 && parts[0] == "avatars") {
        val photo = users.firstNotNullOfOrNull { it.photo?.takeIf { photo -> photo.id == parts[1] } } ?: return 404 to message("This photo is not available.")
        return 200 to fileAnswer(photo.bytes, photo.mime)
    }
    val chat = if (parts.size == 3 && parts[0] == "groups" && parts[2] == "photo") memberChat(parts[1], user) ?: return 404 to message("This group is not available.") else null
    if (method == "GET" && chat != null) return chat.photo?.let { 200 to fileAnswer(it.bytes, it.mime) } ?: (404 to message("This group has no photo."))
    if (method != "POST" || (chat == null && route != "POST profile/photo")) return null
    if (chat != null && row(chat, user).optString("type") != "group") return 422 to message("Only a group has a photo.")
    val file = input.opt("photo") as? JSONObject ?: return 422 to message("Choose a photo.")
    val bytes = file.get("bytes") as ByteArray
    if (!file.getString("type").startsWith("image/")) return 422 to message("Choose an image.")
    if (bytes.isEmpty() || bytes.size > 2 * 1024 * 1024) return 422 to message("Choose a photo smaller than 2 MB.")
    val photo = Resource(hex(12), file.getString("name"), file.getString("type"), bytes)
    if (chat == null) {
        user.photo = photo
        return 200 to JSONObject().put("user", json(user))
    }
    chat.photo = photo
    return 200 to JSONObject().put("conversation", row(chat, user))
}
