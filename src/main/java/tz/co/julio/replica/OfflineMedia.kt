/*
 * Serves private media bytes only while the session is unlocked, unexpired and owns the on-disk
 * cache. The ephemeral path of bytes downloads directly with the bearer token, under a two-permit
 * semaphore. It enforces the MIME type, a 30 MiB cap and, optionally, a SHA-256 digest. The
 * default path tries the in-memory WarmCache first, then delegates to RetainedFiles and warms
 * small results. Results fetched across a suspension are returned only after rechecking that the
 * captured token and user id are still current.
 */
package tz.co.julio.replica

import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import okhttp3.Request

class OfflineMedia(private val app: ReplicaApp) {

    private val folder = File(app.filesDir, "private-media")
    /**
     * At most two ephemeral downloads run at once; further callers suspend until a permit frees.
     */
    private val slots = Semaphore(2)
    private val warm = WarmCache()

    internal fun warmBytes(url: String, version: String): ByteArray? {
        // expiresAt is in seconds, so the clock is divided by 1000. A locked, expired or
        // token-less session yields null rather than throwing. A hit also needs the encrypted file
        // on disk and a recent authorization for that key.
        if (app.session.clientLocked || app.session.token == null || !app.session.cacheBelongsToSession(app.session.userId) || app.session.expiresAt <= System.currentTimeMillis() / 1000) return null
        val safe = app.api.privateMedia(url) ?: return null
        val key = MediaCachePolicy.key(app.session.userId, safe.toString(), version)
        val file = File(folder, key)
        return if (file.isFile && app.mediaManager.recentlyAuthorized(key)) warm.get(key) else null
    }

    internal fun clearWarm() { warm.evictAll() }
    internal fun invalidate(key: String) { warm.remove(key) }

    suspend fun cached(url: String, version: String): Boolean = withContext(Dispatchers.IO) {
        val safe = app.api.privateMedia(url) ?: return@withContext false
        app.session.cacheBelongsToSession(app.session.userId) && !app.session.clientLocked && File(folder, MediaCachePolicy.key(app.session.userId, safe.toString(), version)).isFile
    }

    suspend fun bytes(
        url: String,
        version: String,
        mime: String,
        ephemeral: Boolean = false,
        explicit: Boolean = true,
        validUntil: Long = Long.MAX_VALUE,
    ): ByteArray {
        // validUntil is epoch milliseconds; the default Long.MAX_VALUE never expires.
        check(System.currentTimeMillis() < validUntil) { "This media has expired." }
        if (ephemeral) return withContext(Dispatchers.IO) {
        slots.withPermit {
            check(!app.session.clientLocked && app.session.token != null && app.session.userId > 0 && app.session.expiresAt > System.currentTimeMillis() / 1000) { "Unlock Ciao before opening media." }
            check(app.session.cacheBelongsToSession(app.session.userId)) { "Sign in again to open saved media." }
            val safe = app.api.privateMedia(url) ?: error("Invalid media address")
            require(mime.startsWith("image/") || mime.startsWith("video/")) { "Unsupported media." }
            val token = app.session.token
            val userId = app.session.userId
            val key = MediaCachePolicy.key(userId, safe.toString(), version)
            val target = File(folder, key)
            val client = app.api.client.newBuilder()
                .callTimeout(15, TimeUnit.SECONDS).build()
            val request = { head: Boolean -> val builder = Request.Builder().url(safe).header("Authorization", "Bearer $token"); if (head) builder.head(); builder.build() }
            try {
                client.newCall(request(false)).awaitUpload().use { response ->
                    if (!response.isSuccessful) {
                        target.delete()
                        // A non-success response deletes any local copy stored under this key
                        // before failing.
                        throw ApiFailure(response.code, json("message" to "This media is no longer available."))
                    }
                    val actual = response.header("Content-Type").orEmpty().substringBefore(';')
                    require(mime == actual || (mime == "image/*" && actual in setOf("image/jpeg", "image/png", "image/webp", "image/gif"))) { "Unsupported media." }
                    val body = response.body ?: error("Empty media")
                    // contentLength is -1 when the server omits it, which passes here; the
                    // per-chunk check below enforces the same 31457280-byte cap while streaming.
                    require(body.contentLength() <= 30L * 1024 * 1024) { "Media is too large." }
                    val out = ByteArrayOutputStream()
                    body.byteStream().use { input ->
                        val buffer = ByteArray(8 * 1024)
                        while (true) {
                            // Checking cancellation on each 8 KiB chunk lets a cancelled caller
                            // abandon a large download promptly.
                            coroutineContext.ensureActive()
                            val read = input.read(buffer)
                            if (read < 0) break
                            require(out.size() + read <= 30 * 1024 * 1024) { "Media is too large." }
                            out.write(buffer, 0, read)
                        }
                    }
                    val bytes = out.toByteArray()
                    // Only a version of exactly 64 lowercase hex characters is treated as a
                    // SHA-256 digest; any other version skips the integrity check.
                    if (Regex("[a-f0-9]{64}").matches(version)) {
                        val digest = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
                        require(digest == version) { "Media integrity check failed." }
                    }
                    // The session could be locked or switched while the body streamed, so bytes
                    // are returned only if the captured token and user id still hold.
                    checkSessionUnchanged(token, userId)
                    return@withContext bytes
                }
            } catch (error: IOException) {
                checkSessionUnchanged(token, userId)
                // Network failures may fall back to the encrypted copy on disk.
                if (ephemeral || !MediaCachePolicy.offlineFallback(error, target.exists())) throw error
                return@withContext app.session.decryptBytes(target.readBytes()).also { checkSessionUnchanged(token, userId) }
            }
        }
    }
    val cached = warmBytes(url, version)
    if (cached != null) return cached
    // Owner and token are captured before the suspending fetch so the check below detects a
    // sign-out or account switch in between.
    val owner = app.session.userId
    val token = app.session.token
    val bytes = RetainedFiles.bytes(app, url, version, mime, explicit, validUntil)
    check(app.session.userId == owner && app.session.token == token && !app.session.clientLocked && System.currentTimeMillis() < validUntil) { "Session changed" }
    // Only results up to 4194304 bytes enter the warm cache, under the same key warmBytes looks
    // up.
    if (bytes.size <= 4 * 1024 * 1024) warm.put(MediaCachePolicy.key(owner, requireNotNull(app.api.privateMedia(url)).toString(), version), bytes)
    return bytes
    }

    suspend fun playable(url: String, version: String, mime: String): Uri = RetainedFiles.playable(app, url, version, mime, "private-media")

    private fun trim() {
        // Files ending in .part are skipped, and sorting by modification time puts the oldest
        // files first.
        val files = folder.listFiles()?.filter { it.isFile && !it.name.endsWith(".part") }.orEmpty().sortedBy { it.lastModified() }
        var size = files.sumOf { it.length() }
        // Deletes the oldest files until the total is at most 100 MiB; files of 60, 50 and 30 MiB
        // (140 total) lose only the 60 MiB one, leaving 80.
        files.forEach { file -> if (size > 100L * 1024 * 1024) { size -= file.length(); file.delete() } }
    }

    fun clearPlayback() {
        app.mediaManager.playbacks.clear()
        File(app.cacheDir, "media-playback").listFiles()?.filter { it.isFile }?.forEach { it.delete() }
    }

    suspend fun clear() { app.mediaManager.clearFolder("private-media") }

    private fun checkSessionUnchanged(token: String?, userId: Int) {
        // Also fails if the session expired or the cache no longer belongs to this user, not only
        // on a changed token or user.
        check(app.session.token == token && app.session.userId == userId && app.session.cacheBelongsToSession(userId) && !app.session.clientLocked && app.session.expiresAt > System.currentTimeMillis() / 1000) { "Session changed" }
    }

}
