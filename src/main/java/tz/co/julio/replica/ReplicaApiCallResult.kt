/*
 * Sends one JSON request, signed with the session when asked to, and returns the parsed JSON
 * reply. The session is checked before sending and again after the reply, and the Date header
 * updates the shared serverClockOffset. Errors become ApiFailure, through serverFailure in most
 * cases, with a Retry-After value passed along.
 */
package tz.co.julio.replica

import java.util.concurrent.CancellationException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun ReplicaApi.performCall(
    authenticated: Boolean,
    expectedSession: String?,
    method: String,
    json: JSONObject?,
    path: String
): JSONObject {
    // A session change before sending cancels the call rather than using the wrong credentials.
    if (authenticated && session.token != expectedSession) throw CancellationException("Session changed")
    // GET and HEAD send no body, and other methods always send JSON, with "{}" when json is null.
    val body  = if (method in listOf("GET", "HEAD")) null else (json ?: JSONObject()).toString().toRequestBody("application/json".toMediaType())
    val request = Request.Builder()
        .url(endpoint(path))
        .header("Accept", "application/json")
        .header("X-Replica-Version-Code", BuildConfig.VERSION_CODE.toString())
        .header("Accept-Language", UiLanguages.current)
        .method(method, body)
    // The header is skipped when expectedSession is null, so such a request goes out unsigned.
    if (authenticated) expectedSession?.let { request.header("Authorization", "Bearer $it") }
    return requestClient.newCall(request.build()).awaitUpload().use { response ->
        // Track the offset between the server clock and the local clock
        response.header("Date")?.let { date ->
            runCatching { serverClockOffset = ServerTime.instant(date).toEpochMilli() - System.currentTimeMillis() }
        }
        // A body that is not JSON is replaced by a generic message, so the error path below always
        // has an object to read.
        val result = response.body?.string().orEmpty().let { text ->
            runCatching { JSONObject(text) }.getOrElse { json("message" to "The service is unavailable. Try again.") }
        }
        if (authenticated && session.token != expectedSession) throw CancellationException("Session changed")
        // A 404 under "auth/" is read as a server that lacks these routes, not as a missing
        // resource.
        if (response.code == 404 && path.startsWith("auth/")) {
            throw ApiFailure(404, JSONObject("""{"message":"This server does not have the Android API yet. Update the Ciao backend and refresh its route cache."}"""))
        }
        // Retry-After is kept only in whole seconds and clamped to 0–3600: "7200" becomes 3600,
        // and a date form or a missing header becomes 0.
        if (!response.isSuccessful) throw serverFailure(response.code, result, expectedSession, response.header("Retry-After")?.toLongOrNull()?.coerceIn(0L, 3_600L) ?: 0L)
        result
    }
}
