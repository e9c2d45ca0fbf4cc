/*
 * Tells the server a chunked upload is finished by POSTing an empty JSON object, and returns the
 * server's JSON reply. The caller picks the client used.
 */
package tz.co.julio.replica

import java.util.concurrent.CancellationException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

private suspend fun ReplicaApi.completeUpload(client: OkHttpClient, uploadId: String, expectedSession: String?): JSONObject {
    // The token is placed in the header as given, so a null session is sent as the text "null".
    val request = Request.Builder().url(endpoint("media/uploads/$uploadId/complete")).header("Accept", "application/json").header("X-Replica-Version-Code", BuildConfig.VERSION_CODE.toString()).header("Accept-Language", UiLanguages.current).header("Authorization", "Bearer $expectedSession").post(json().toString().toRequestBody("application/json".toMediaType())).build()
    return client.newCall(request).awaitUpload().use { response ->
        val body = runCatching { JSONObject(response.body?.string().orEmpty()) }.getOrElse { json("message" to "Upload completion unavailable. Please retry.") }
        // A failed response throws ApiFailure before the session is checked, so server errors
        // surface even after a logout.
        if (!response.isSuccessful) throw ApiFailure(response.code, body)
        // A successful reply still counts as cancelled if the session changed while it was in
        // flight.
        if (session.token != expectedSession) throw CancellationException("Session changed")
        body
    }
}
