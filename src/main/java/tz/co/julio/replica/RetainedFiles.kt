/*
 * Keeps private media as per-user encrypted files and hands it out either as decrypted bytes or as
 * decrypted playback files in the cache directory. Every public entry point builds an Access,
 * which captures the session at that moment, and runs its work inside mediaManager.serialized
 * keyed by the cache id. Access.file returns the encrypted copy: a saved copy is revalidated with
 * a HEAD request when online, and a missing one is downloaded through a temporary .part file.
 * current() is called again after each network or disk step, so a user switch, lock or expiry
 * partway through makes the call fail.
 */
package tz.co.julio.replica

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.Request
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FilterInputStream
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext

object RetainedFiles {
    /**
     * With a version the id comes from MediaCachePolicy.key; without one it is a fingerprint of
     * "owner:url", so the same url under two owners yields two different ids.
     */
    private fun key(owner: Int, url: String, version: String?) = if (version != null) MediaCachePolicy.key(owner, url, version)
    else AccountIsolation.fingerprint("$owner:$url")

    private fun mimeAllowed(expected: String?, actual: String) = when (expected) {
        null -> actual.startsWith("audio/")
        "image/*" -> actual in setOf("image/jpeg", "image/png", "image/webp", "image/gif")
        else -> actual == expected
    }

    /**
     * Passes explicit = false, so a missing copy is downloaded only when allowAutomatic permits
     * it.
     */
    suspend fun retain(app: ReplicaApp, url: String, version: String?, mime: String?, folder: String = "private-media", validUntil: Long = Long.MAX_VALUE) {
        withContext(Dispatchers.IO) {
            val access = Access(app, url, version, mime, folder, validUntil)
            app.mediaManager.serialized(access.id) {
                access.file(false)
                Unit
            }
        }
    }

    /** Decrypt to memory only for the owning user. */
    suspend fun bytes(app: ReplicaApp, url: String, version: String?, mime: String?, explicit: Boolean, validUntil: Long): ByteArray = withContext(Dispatchers.IO) {
        val access = Access(app, url, version, mime, "private-media", validUntil)
        app.mediaManager.serialized(access.id) {
            var data: ByteArray? = null
            // A copy that fails to decrypt is evicted and fetched once more while online.
            repeat(2) { attempt ->
                if (data == null) {
                    // Errors from file() are outside the try and propagate without eviction.
                    val file = access.file(explicit)
                    try {
                        data = app.session.decryptBytes(file.readBytes())
                    } catch (exception: Exception) {
                        // Trace: decryption fails on attempt 0, the copy is evicted, and if the
                        // network is validated attempt 1 downloads a fresh copy. A second failure,
                        // or being offline, throws.
                        app.mediaManager.evict(access.id, access.owner)
                        if (attempt == 1 || !hasValidatedNetwork(app)) throw IOException("The saved copy could not be opened. Download it again when connected.")
                    }
                }
            }
            // Rechecked after decryption so no plaintext is returned if the session changed
            // meanwhile.
            access.current()
            requireNotNull(data)
        }
    }

    /** Return a Uri to a decrypted playback copy in the cache. */
    suspend fun playable(app: ReplicaApp, url: String, version: String?, mime: String?, folderName: String, validUntil: Long = Long.MAX_VALUE): Uri = withContext(Dispatchers.IO) {
        val access = Access(app, url, version, mime, folderName, validUntil)
        app.mediaManager.serialized(access.id) {
            val cached = access.file(true)
            // The token fingerprint makes the identity differ for the same media under a different
            // token.
            val identity = "${access.id}:${AccountIsolation.fingerprint(requireNotNull(access.token))}"
            // Decrypts into a new random file. A failed or rejected copy is deleted before the
            // exception is rethrown.
            val create = {
                val directory = File(app.cacheDir, if (folderName == "private-audio") "audio-playback" else "media-playback").apply { mkdirs() }
                val destination = File(directory, "${UUID.randomUUID()}.media")
                try {
                    FileInputStream(cached).use { input -> FileOutputStream(destination).use { output -> app.session.decryptStream(input, output) } }
                    access.current()
                    destination
                } catch (exception: Exception) {
                    destination.delete()
                    throw exception
                }
            }
            val playing = try {
                // A type such as "image/png" bypasses the playback pool and gets a fresh file on
                // every call. A null mime goes through acquire.
                if (mime != null && !mime.startsWith("audio/") && !mime.startsWith("video/")) create()
                else app.mediaManager.playbacks.acquire(identity, access.id, validUntil, create)
            } catch (exception: Exception) {
                // Any failure other than cancellation evicts the encrypted copy, so the next call
                // downloads it again.
                if (exception !is CancellationException) app.mediaManager.evict(access.id, access.owner)
                throw exception
            }
            try {
                access.current()
                Uri.fromFile(playing)
            } catch (exception: Exception) {
                // The session or expiry check failed after the file was obtained, so the pooled
                // entry is invalidated.
                app.mediaManager.playbacks.invalidate(access.id)
                throw exception
            }
        }
    }

    fun release(app: ReplicaApp, uri: Uri?) {
        val path = if (uri?.scheme == "file") uri.path else null
        if (path != null) {
            val file = File(path)
            // For files the pool does not claim, deletion is limited to the two playback
            // directories and to names shaped like UUID.media (36 characters). Other file URIs are
            // ignored.
            if (!app.mediaManager.playbacks.release(file)) {
                val directories = listOf(File(app.cacheDir, "media-playback"), File(app.cacheDir, "audio-playback"))
                if (file.parentFile in directories && file.name.matches(Regex("[a-f0-9-]{36}\\.media"))) file.delete()
            }
        }
    }

    /** Media request bound to the session that was active when it was created. */
    private class Access(val app: ReplicaApp, val url: String, val version: String?, val mime: String?, val folder: String, val until: Long) {
        /**
         * owner and token are snapshots; current() compares the live session against them.
         */
        val owner = app.session.userId
        val token = app.session.token
        /**
         * Construction fails when privateMedia rejects the url.
         */
        val safe: HttpUrl = app.api.privateMedia(url) ?: error("Invalid media address")
        val id = key(owner, safe.toString(), version)
        val cached = File(File(app.filesDir, folder), id)

        fun current() {
            check(owner > 0 && app.session.userId == owner && token != null && app.session.token == token && !app.session.clientLocked && app.session.cacheBelongsToSession(owner)) {
                "Unlock Ciao before opening saved media."
            }
            check(System.currentTimeMillis() < until) { "This media has expired." }
        }

        /**
         * The bearer header uses the captured token, not the live one.
         */
        fun request(head: Boolean = false): Request = Request.Builder().url(safe).header("Authorization", "Bearer $token").apply { if (head) head() }.build()

        suspend fun file(explicit: Boolean): File {
            current()
            if (cached.isFile) {
                // Revalidate the saved copy with a quick HEAD request when online.
                if (hasValidatedNetwork(app) && !app.mediaManager.recentlyAuthorized(id)) {
                    try {
                        val call = app.api.client.newBuilder().callTimeout(3L, TimeUnit.SECONDS).build().newCall(request(true))
                        call.awaitUpload().use { response ->
                            current()
                            if (!response.isSuccessful) {
                                // Only these codes evict the copy. Other failures, such as 500,
                                // throw but keep the file.
                                if (response.code in setOf(401, 403, 404, 410, 423)) app.mediaManager.evict(id, owner)
                                throw ApiFailure(response.code, json("message" to "This media is no longer available."))
                            }
                            val type = response.header("Content-Type").orEmpty().substringBefore(';')
                            require(mimeAllowed(mime, type)) { "Unsupported media." }
                            app.mediaManager.authorized(id)
                        }
                    } catch (exception: IOException) {
                        // An IOException serves the saved copy only when offlineFallback accepts
                        // it; otherwise it is rethrown.
                        if (!MediaCachePolicy.offlineFallback(exception, cached.isFile)) throw exception
                    }
                }
                current()
                // Refreshing the modification time marks the file as recently used.
                cached.setLastModified(System.currentTimeMillis())
                app.mediaManager.touch(cached, mime ?: "audio/mp4", owner)
                return cached
            }
            // Reached only when no saved copy exists.
            if (!explicit && !app.mediaManager.allowAutomatic()) throw IOException("Tap to download. Automatic downloads are restricted in Storage & Data.")
            cached.parentFile!!.mkdirs()
            // The random suffix keeps concurrent writers apart. The real name appears only after a
            // complete, encrypted write.
            val part = File(cached.parentFile, "$id-${UUID.randomUUID()}.part")
            try {
                val job = coroutineContext[Job]
                val call = app.api.client.newBuilder().callTimeout(120L, TimeUnit.SECONDS).build().newCall(request())
                call.awaitUpload().use { response ->
                    current()
                    if (!response.isSuccessful) throw ApiFailure(response.code, json("message" to "This media is no longer available."))
                    val type = response.header("Content-Type").orEmpty().substringBefore(';')
                    require(mimeAllowed(mime, type)) { "Unsupported media." }
                    val body = response.body ?: throw IOException("Empty media.")
                    // 31457280 is 30 × 1024 × 1024. An unknown length (-1) passes here, but
                    // encryptStream receives the same cap.
                    require(body.contentLength() <= 31457280L) { "Media is too large." }
                    // Stops the copy as soon as the calling coroutine is cancelled.
                    val input = object : FilterInputStream(body.byteStream()) {
                        override fun read(bytes: ByteArray, offset: Int, length: Int): Int {
                            job?.ensureActive()
                            return super.read(bytes, offset, length)
                        }
                    }
                    // The version is passed only when it is exactly 64 lowercase hex characters;
                    // otherwise null.
                    input.use { source -> FileOutputStream(part).use { sink -> app.session.encryptStream(source, sink, 31457280L, version?.takeIf { it.matches(Regex("[a-f0-9]{64}")) }) } }
                    current()
                    check(part.renameTo(cached)) { "Media could not be saved." }
                    app.mediaManager.authorized(id)
                    app.mediaManager.remember(cached, type, owner)
                }
            } finally {
                // After a successful rename the part file no longer exists, so this deletion only
                // cleans up failures.
                part.delete()
            }
            current()
            // If the file is gone after remember, the failure is reported as the storage allowance
            // being reached.
            check(cached.isFile) { "Storage allowance reached. Clear downloads or increase the allowance." }
            return cached
        }
    }
}
