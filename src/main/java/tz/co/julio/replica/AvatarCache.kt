/*
 * Keeps a per-user, encrypted on-disk cache of avatar images fetched from private media URLs.
 * refresh resolves the URL and takes one of sixteen striped mutexes. It reuses a file written
 * under five minutes ago through read; otherwise it downloads the image with the session token,
 * stores it Base64-encoded and encrypted, and trims the folder. read only decrypts what is already
 * on disk. Both compare the session's user id, token, lock state and cacheBelongsToSession before
 * and after slow work, so that bytes are not returned or written across a session change.
 */
package tz.co.julio.replica

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.Request

class AvatarCache(private val app: ReplicaApp) {
    private val folder = File(app.filesDir, "avatar-cache")
    /**
     * Sixteen mutexes shared by all URLs; different keys can land on the same one and then wait
     * for each other.
     */
    private val locks = List(16) { Mutex() }

    /**
     * Returns null rather than throwing on any failed session check, on a missing, oversized or
     * stale file, or on a decrypt or decode error, because runCatching folds errors into
     * getOrNull.
     */
    suspend fun read(url: String): ByteArray? = withContext(Dispatchers.IO) {
        val owner = app.session.userId
        val session = app.session.token
        if (
            owner <= 0 ||
            session == null ||
            app.session.clientLocked ||
            !app.session.cacheBelongsToSession(owner)
        ) return@withContext null
        runCatching {
            val file = file(url)
            // 512,000 image bytes Base64-encode to about 682,668 characters, under this 800,000
            // limit; 30L keeps the 2,592,000,000 ms product from overflowing Int.
            if (
                !file.exists() ||
                file.length() > 800_000 ||
                System.currentTimeMillis() - file.lastModified() > 30L * 24 * 60 * 60 * 1000
            ) return@runCatching null
            // Drop the result if the session changed while decrypting.
            Base64.decode(app.session.decrypt(file.readBytes()), Base64.NO_WRAP)
                .takeIf {
                    app.session.userId == owner &&
                        app.session.token == session &&
                        !app.session.clientLocked &&
                        app.session.cacheBelongsToSession(owner)
                }
        }.getOrNull()
    }

    suspend fun refresh(url: String): ByteArray? = withContext(Dispatchers.IO) {
        val owner = app.session.userId
        val session = app.session.token ?: return@withContext null
        val absolute = app.api.privateMedia(url) ?: return@withContext null
        // Striped locks: one of a fixed set of mutexes per owner and target.
        val lockKey = ("$owner:$absolute".hashCode() and 0x7fffffff) % locks.size
        locks[lockKey].withLock {
            // Rechecked inside the lock, since waiting for the stripe may outlast a logout or user
            // switch.
            if (
                app.session.userId != owner ||
                app.session.token != session ||
                app.session.clientLocked ||
                !app.session.cacheBelongsToSession(owner)
            ) return@withLock null
            val cached = file(url)
            // A file rewritten under 300,000 ms ago is served from disk without a network call;
            // read applies its own checks and may still return null.
            if (cached.exists() && System.currentTimeMillis() - cached.lastModified() < 5 * 60 * 1000) {
                return@withLock read(url)
            }
            runCatching {
                val response = app.api.client.newCall(
                    Request.Builder()
                        .url(absolute)
                        .header("Authorization", "Bearer $session")
                        .build(),
                ).execute()
                response.use { result ->
                    if (!result.isSuccessful) {
                        // These statuses delete the stored copy so a revoked or removed avatar
                        // stops being served; other failures keep it.
                        if (result.code in listOf(401, 403, 404, 410, 423)) cached.delete()
                        return@use null
                    }
                    val contentType = result.header("Content-Type").orEmpty()
                    if (!contentType.startsWith("image/")) return@use null
                    val body = result.body ?: return@use null
                    if (body.contentLength() > 512_000) return@use null
                    val bytes = body.byteStream().use { source ->
                        val output = java.io.ByteArrayOutputStream()
                        val buffer = ByteArray(8_192)
                        // After 62 full 8,192-byte chunks (507,904 bytes) one more read reaches
                        // 516,096, the loop exits, and the size check below rejects the result.
                        while (output.size() <= 512_000) {
                            val count = source.read(buffer)
                            if (count < 0) break
                            output.write(buffer, 0, count)
                        }
                        output.toByteArray()
                    }
                    if (
                        bytes.size > 512_000 ||
                        app.session.userId != owner ||
                        app.session.token != session
                    ) return@use null
                    // Shares the monitor with clear, so writing and pruning never interleave with
                    // emptying the folder.
                    synchronized(this@AvatarCache) {
                        if (app.session.userId != owner || app.session.token != session) return@use null
                        folder.mkdirs()
                        file(url).writeBytes(app.session.encrypt(Base64.encodeToString(bytes, Base64.NO_WRAP)))
                        // Keep only the 100 most recently modified entries.
                        folder.listFiles()
                            ?.sortedByDescending(File::lastModified)
                            ?.drop(100)
                            ?.forEach(File::delete)
                        bytes
                    }
                }
            }.getOrNull()
        }
    }

    private fun file(url: String): File {
        // Hashing the current user id with the URL gives each user a separate 64-character hex
        // name for the same URL.
        val key = MessageDigest.getInstance("SHA-256")
            .digest("${app.session.userId}:$url".toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        return File(folder, key)
    }

    fun clear() {
        synchronized(this) {
            folder.listFiles()
                .orEmpty()
                .filter(File::isFile)
                .forEach { it.delete() }
        }
    }
}
