// Stand-in for the app's backend, for tries and tests: the animated stickers an account holding the
// Sparks extra may send (sparks/stickers), and their artwork on the server's StickerArtwork path, which
// here is a plain placeholder for each, one solid shape (stubs/server/stickers).
package tz.co.julio.replica.stubs.server

import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import tz.co.julio.replica.stubs.server.StubState.User

private val artwork = File("stubs/server/stickers")

internal fun StubState.stickersAnswer(route: String, user: User, input: JSONObject, query: Map<String, String>): Pair<Int, JSONObject>? {
    if (route != "GET sparks/stickers") return null
    if ("dimensional-stickers" !in user.extras) return 403 to message("Animated stickers are a Sparks extra.")
    val names = artwork.list().orEmpty().filter { it.endsWith(".webp") }.sorted()
    return 200 to JSONObject().put("ids", JSONArray(names.map { "motion-" + it.removeSuffix(".webp") }))
}

// The animation (WEBP) and its still (PREVIEW) are the same placeholder.
internal fun stickerArtwork(path: String): Pair<Int, JSONObject> {
    val parts = path.split('/')
    val file = File(artwork, parts.last())
    if (parts.size != 5 || parts[3] !in setOf("WEBP", "PREVIEW") || !Regex("[a-z0-9-]+\\.webp").matches(parts.last()) || !file.isFile) return 404 to message("Not found.")
    return 200 to fileAnswer(file.readBytes(), "image/webp")
}
