/*
 * Downloads one photo's bytes for a message, using a one-time open grant as well as the session
 * token. The path, grant, content type and size are checked, and the body is capped at 5 MiB while
 * it streams. The result is discarded if the session changed or the client was locked during the
 * download.
 */
package tz.co.julio.replica

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import okhttp3.Request

private suspend fun ReplicaApi.fetchPhoto(path: String, grant: String, expectedSession: String?): ByteArray {
    // Bad path or grant formats throw IllegalArgumentException before any request is made.
    require(path.matches(Regex("conversations/[A-Z0-9]{26}/messages/[0-9]+/open/[A-Z0-9]{26}")) && grant.matches(Regex("[A-Za-z0-9]{64}")))
    check(expectedSession != null && session.token == expectedSession && !session.clientLocked)
    val request = Request.Builder().url(endpoint(path)).header("Authorization", "Bearer $expectedSession").header("X-Replica-Open", grant).build()
    return execute(request).use { response ->
        if (!response.isSuccessful) throw IOException("This photo is no longer available.")
        // Parameters are cut off first, so "image/png; q=1" is compared as "image/png".
        val type = (response.header("Content-Type") ?: "").substringBefore(';') in setOf("image/jpeg", "image/png", "image/webp")
        require(type)
        val body = response.body ?: throw IOException("This photo is unavailable.")
        // An unknown length is -1, so it passes here and is limited only by the loop below.
        require(body.contentLength() <= 5 * 1024 * 1024)
        val bytes = ByteArrayOutputStream()
        // Read in chunks so the size limit also holds when the length is unknown
        body.byteStream().use { input ->
            val buffer = ByteArray(8 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // Each chunk is checked against the running total: 5 MiB minus 100 bytes already
                // stored plus an 8 KiB read fails.
                require(bytes.size() + read <= 5 * 1024 * 1024)
                bytes.write(buffer, 0, read)
            }
        }
        // A lock or logout during the download drops the bytes.
        if (session.token != expectedSession || session.clientLocked) throw CancellationException("Session changed")
        bytes.toByteArray()
    }
}
