/*
 * Asks the update origin for the latest release over HTTPS with a 10-second call timeout. The body
 * must stay within 8,192 bytes. It returns null when no update is available, and otherwise returns
 * the parsed release for this package.
 */
package tz.co.julio.replica

import java.util.concurrent.TimeUnit
import okhttp3.Request
import org.json.JSONObject

internal suspend fun AppUpdates.fetchRelease(): AppRelease? {
    require(app.api.origin.scheme == "https") { "A secure update connection is required." }
    val endpoint = app.api.origin.resolve("download/android/latest")
        ?: error("Update unavailable.")
    val call = app.api.client.newBuilder().callTimeout(10, TimeUnit.SECONDS).build()
        .newCall(Request.Builder().url(endpoint).header("Accept", "application/json").build())
    return call.execute().use { response ->
        if (!response.isSuccessful) error("Updates are unavailable. Try again later.")
        val body = response.body ?: error("Update unavailable.")
        // Unknown length (-1) passes this check, so the buffered-size checks below also cover
        // bodies sent without a length.
        require(body.contentLength() <= 8_192) { "Update unavailable." }
        val source = body.source()
        // Buffer one byte past the limit so oversized bodies are detected before reading.
        source.request(8_193)
        require(source.buffer.size <= 8_192) { "Update unavailable." }
        val payload = source.readUtf8()
        require(payload.length <= 8_192) { "Update unavailable." }
        val json = JSONObject(payload)
        if (!json.optBoolean("available")) null else {
            // Rejects metadata that describes a different package.
            require(json.optString("package") == "tz.co.julio.replica") { "Update unavailable." }
            parseAppRelease(json) ?: error("Update details are unavailable.")
        }
    }
}
