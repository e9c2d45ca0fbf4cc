/*
 * Asks the server whether the call in a room has ended, through a short-lived copy of the client
 * with a 4-second timeout. Returns the reply's boolean, null for a 404, and throws on other
 * failures or when the session changed during the request.
 */
package tz.co.julio.replica

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import okhttp3.Request
import org.json.JSONObject

private suspend fun ReplicaApi.fetchCallEnded(conversationId: String, expectedSession: String?): Boolean? {
    require(conversationId.matches(Regex("[A-Z0-9]{26}")))
    // Throws IllegalStateException unless a session is given and it is still the current token, so
    // the request never goes out under a stale login.
    check(expectedSession != null && session.token == expectedSession)
    val request = Request.Builder()
        .url(endpoint("rooms/$conversationId/call-access"))
        .header("Accept", "application/json")
        .header("Authorization", "Bearer $expectedSession")
        .build()
    val probe = client.newBuilder().callTimeout(4, TimeUnit.SECONDS).build()
    val call = probe.newCall(request)
    return call.execute().use { response ->
        if (session.token != expectedSession) throw CancellationException("Session changed")
        if (response.isSuccessful) {
            // optBoolean yields false when the "ended" key is missing.
            JSONObject(response.body?.string().orEmpty()).optBoolean("ended")
        } else if (response.code == 404) {
            null
        } else {
            throw ApiFailure(response.code, JSONObject("""{"message":"Call access ended."}"""))
        }
    }
}
