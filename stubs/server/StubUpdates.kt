// Stand-in for the app's backend, for tries and tests: the app's releases at the origin's root, outside the
// API and without a token. A try publishes a release from its description (version, version_code, min_sdk,
// changes) and its APK file, with the older APKs it offers deltas from; the stub announces the sizes and
// SHA-256 hashes it computes from those files, makes each delta as an RPD1 patch and serves the files.
package tz.co.julio.replica.stubs.server

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.Arrays
import java.util.zip.GZIPOutputStream
import org.json.JSONArray
import org.json.JSONObject

class StubRelease(val description: JSONObject, val apk: ByteArray, val deltas: Map<Int, Pair<ByteArray, ByteArray>>)

// The release the stub serves from now on (the one published last); bases are older APKs by version code.
fun StubState.publishRelease(description: JSONObject, apk: ByteArray, bases: Map<Int, ByteArray> = emptyMap()) = synchronized(this) {
    release = StubRelease(JSONObject(description.toString()), apk, bases.mapValues { (_, base) -> base to patch(base, apk) })
}

// A try's release in its seed: the description with "apk", its file, and "bases": {"79": older APK file}.
fun StubState.publishRelease(seed: JSONObject) = publishRelease(
    JSONObject(seed.toString()).apply { remove("apk"); remove("bases") }, File(seed.getString("apk")).readBytes(),
    seed.optJSONObject("bases")?.let { bases -> bases.keys().asSequence().associate { it.toInt() to File(bases.getString(it)).readBytes() } }.orEmpty(),
)

internal fun StubState.updateAnswer(path: String, query: Map<String, String>): Pair<Int, JSONObject>? {
    val published = release
    val parts = path.removePrefix("/download/android").split('/').filter { it.isNotEmpty() }
    val wanted = query["v"]?.toIntOrNull()
    return when {
        parts == listOf("latest") -> 200 to if (published == null) JSONObject().put("available", false) else {
            val apk = published.apk
            JSONObject(published.description.toString()).put("available", true).put("package", "tz.co.julio.replica")
                .put("bytes", apk.size).put("sha256", sha256(apk))
                .put("deltas", JSONArray(published.deltas.map { (from, files) ->
                    JSONObject().put("from_code", from).put("base_bytes", files.first.size).put("base_sha256", sha256(files.first))
                        .put("bytes", files.second.size).put("sha256", sha256(files.second)).put("format", "rpd1-gzip")
                }))
        }
        published == null || wanted != published.description.getInt("version_code") -> 404 to message("This release is not available.")
        parts.isEmpty() -> 200 to fileAnswer(published.apk, "application/vnd.android.package-archive")
        parts.size == 2 && parts[0] == "delta" -> published.deltas[parts[1].toIntOrNull()]
            ?.let { 200 to fileAnswer(it.second, "application/octet-stream") } ?: (404 to message("No delta from this version."))
        else -> null
    }
}

private fun sha256(data: ByteArray) = MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }

// RPD1, gzipped: magic, base and target sizes and SHA-256s, then ops: 1 copies a range of the base, 2 carries
// literal bytes, 0 ends. A 4 KiB block of the base found anywhere in the target (a rolling sum finds it) is
// copied; the rest goes as literals.
private fun patch(base: ByteArray, target: ByteArray): ByteArray {
    val block = 4096
    fun sum(data: ByteArray, from: Int) = (from until from + block).fold(0L to 0L) { (a, b), i -> (a + (data[i].toLong() and 255)).let { it to b + it } }
    val blocks = HashMap<Long, MutableList<Int>>()
    for (offset in 0..base.size - block step block) sum(base, offset).let { blocks.getOrPut(it.first shl 32 or (it.second and 0xffffffffL)) { ArrayList() } += offset }
    val bytes = ByteArrayOutputStream()
    DataOutputStream(GZIPOutputStream(bytes)).use { out ->
        out.write("RPD1".toByteArray())
        out.writeLong(base.size.toLong())
        out.writeLong(target.size.toLong())
        out.write(MessageDigest.getInstance("SHA-256").digest(base))
        out.write(MessageDigest.getInstance("SHA-256").digest(target))
        var literal = 0
        var at = 0
        var rolling = if (target.size >= block) sum(target, 0) else 0L to 0L
        while (at + block <= target.size) {
            val (a, b) = rolling
            val copied = blocks[a shl 32 or (b and 0xffffffffL)]?.firstOrNull { Arrays.equals(base, it, it + block, target, at, at + block) }
            if (copied != null) {
                if (at > literal) out.writeByte(2).also { out.writeLong((at - literal).toLong()); out.write(target, literal, at - literal) }
                out.writeByte(1)
                out.writeLong(copied.toLong())
                out.writeLong(block.toLong())
                at += block
                literal = at
                if (at + block <= target.size) rolling = sum(target, at)
            } else {
                // The window moves one byte: the byte leaving drops out of both sums.
                if (at + block < target.size) {
                    val gone = target[at].toLong() and 255
                    val next = a - gone + (target[at + block].toLong() and 255)
                    rolling = next to b - block * gone + next
                }
                at++
            }
        }
        if (target.size > literal) out.writeByte(2).also { out.writeLong((target.size - literal).toLong()); out.write(target, literal, target.size - literal) }
        out.writeByte(0)
    }
    return bytes.toByteArray()
}
