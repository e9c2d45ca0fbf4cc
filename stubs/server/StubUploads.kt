// Stand-in for the app's backend, for tries and tests: uploads. A chunked upload is announced with each
// file's size and SHA-256, takes its chunks in any order (announcing the same files again answers what
// is already held, so an upload resumes), and on completion joins each file's chunks and checks them.
// Servers without chunks take a file in one multipart request. Uploaded files wait in the uploader's
// library until a message carries them (StubContent then serves them to the chat's members).
package tz.co.julio.replica.stubs.server

import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import tz.co.julio.replica.stubs.server.StubState.Resource
import tz.co.julio.replica.stubs.server.StubState.User

private const val CHUNK = 256 * 1024
private const val LIMIT = 30 * 1024 * 1024

// An announced upload: its files {field, name, size, sha256}, the chunks received per field, and its result once complete.
class Upload(val id: String, val owner: Int, val key: String, val files: List<JSONObject>) {
    val chunks = HashMap<String, HashMap<Int, ByteArray>>()
    var result: JSONObject? = null
}

internal fun StubState.uploadAnswer(route: String, user: User, input: JSONObject, query: Map<String, String>): Pair<Int, JSONObject>? {
    val parts = route.substringAfter(' ').split('/')
    if (route.substringBefore(' ') != "POST") return null
    if (route == "POST library/files") {
        val file = input.opt("file") as? JSONObject ?: return 422 to message("Choose a file.")
        return stored(user, file.getString("name"), file.getString("type"), file.get("bytes") as ByteArray)
    }
    if (parts[0] != "media" || parts.getOrNull(1) != "uploads" || !chunkedUploads) return null
    if (parts.size == 2) return announce(user, input)
    val upload = uploads[parts[2]]?.takeIf { it.owner == user.id } ?: return 404 to message("This upload is not available.")
    return when (parts.getOrNull(3)) {
        "chunk" -> {
            val field = input.optString("field")
            val file = upload.files.firstOrNull { it.getString("field") == field } ?: return 422 to message("This file was not announced.")
            val index = input.optString("index").toIntOrNull() ?: -1
            val bytes = (input.opt("chunk") as? JSONObject)?.get("bytes") as? ByteArray ?: return 422 to message("The chunk is missing.")
            // Every chunk but a file's last is full.
            val size = file.getInt("size")
            if (index < 0 || index * CHUNK >= size || bytes.size != minOf(CHUNK, size - index * CHUNK)) return 422 to message("This chunk does not fit the file.")
            upload.chunks.getOrPut(field) { HashMap() }[index] = bytes
            200 to JSONObject().put("received", true)
        }
        "complete" -> {
            upload.result?.let { return 200 to it }
            val joined = upload.files.map { file ->
                val field = file.getString("field")
                val count = (file.getInt("size") + CHUNK - 1) / CHUNK
                val chunks = upload.chunks[field].orEmpty()
                if ((0 until count).any { it !in chunks }) return 422 to message("The upload is incomplete. Send the missing chunks.")
                val bytes = java.io.ByteArrayOutputStream().apply { (0 until count).forEach { write(chunks.getValue(it)) } }.toByteArray()
                if (bytes.size != file.getInt("size") || sha256(bytes) != file.getString("sha256")) return 422 to message("The upload failed its checks. Choose the file again.")
                file to bytes
            }
            // The first file is the upload's resource.
            val (file, bytes) = joined.first()
            val (status, result) = stored(user, file.getString("name"), file.optString("mime", type(file.getString("name"))), bytes)
            // A Moment's staged media is published later by its upload id.
            if (status == 200) upload.result = result.apply { if (upload.key.startsWith("moment-media ")) put("upload_id", upload.id) }
            status to result
        }
        else -> null
    }
}

// A new upload, or the one already announced with the same files, with the chunks it holds.
private fun StubState.announce(user: User, input: JSONObject): Pair<Int, JSONObject> {
    val files = input.optJSONArray("files")?.let { array -> List(array.length()) { array.getJSONObject(it) } }.orEmpty()
    if (files.isEmpty() || files.any { it.optInt("size") <= 0 || !it.optString("sha256").matches(Regex("[0-9a-f]{64}")) }) return 422 to message("Media is empty or too large.")
    if (files.any { it.getInt("size") > LIMIT }) return 413 to message("Upload too large.")
    val key = "${input.optString("purpose")} ${JSONArray(files)} ${input.optJSONArray("fields")}"
    val upload = uploads.values.firstOrNull { it.owner == user.id && it.key == key && it.result == null }
        ?: Upload(UUID.randomUUID().toString(), user.id, key, files).also { uploads[it.id] = it }
    val received = JSONObject()
    upload.chunks.forEach { (field, chunks) -> received.put(field, JSONArray(chunks.keys.sorted())) }
    return 200 to JSONObject().put("id", upload.id).put("chunk_bytes", CHUNK).put("received", received)
}

// A file kept in the uploader's library, as a resource a message may carry.
private fun StubState.stored(user: User, name: String, mime: String, bytes: ByteArray): Pair<Int, JSONObject> {
    if (bytes.isEmpty()) return 422 to message("Media is empty or too large.")
    if (bytes.size > LIMIT) return 413 to message("Upload too large.")
    val resource = Resource(hex(12), name, mime, bytes)
    library[resource.id] = user.id to resource
    return 200 to JSONObject().put("resource", json(resource))
}

// The uploader's own files among the ids a message names.
internal fun StubState.uploaded(user: User, ids: JSONArray?): List<Resource> =
    List(ids?.length() ?: 0) { ids!!.optString(it) }.mapNotNull { id -> library[id]?.takeIf { it.first == user.id }?.second }

private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

// The type a chunked file is stored under, from its name.
private fun type(name: String) = java.net.URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream"

// A multipart/form-data body (its bytes as ISO-8859-1 text) as JSON: text fields as strings, files as {name, type, bytes}.
internal fun multipartInput(contentType: String, body: String): JSONObject {
    val boundary = contentType.substringAfter("boundary=").trim('"')
    val input = JSONObject()
    body.split("--$boundary").drop(1).filter { !it.startsWith("--") }.forEach { part ->
        val head = part.substringBefore("\r\n\r\n")
        val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
        val disposition = head.lines().firstOrNull { it.startsWith("Content-Disposition", true) }.orEmpty()
        val name = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: return@forEach
        val file = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
        val bytes = content.toByteArray(Charsets.ISO_8859_1)
        if (file == null) input.put(name, String(bytes, Charsets.UTF_8)) else {
            val type = head.lines().firstOrNull { it.startsWith("Content-Type", true) }?.substringAfter(':')?.trim() ?: "application/octet-stream"
            input.put(name, JSONObject().put("name", file).put("type", type).put("bytes", bytes))
        }
    }
    return input
}
