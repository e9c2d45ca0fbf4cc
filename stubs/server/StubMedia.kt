// Stand-in for the app's backend, for tries and tests: the HEAD a phone sends to check that a file it keeps
// (a photo, a voice note, a video) is still its to see, answered as the file's GET would be, without the bytes.
package tz.co.julio.replica.stubs.server

import org.json.JSONObject
import tz.co.julio.replica.stubs.server.StubState.User

internal fun StubState.mediaAnswer(route: String, user: User, input: JSONObject, query: Map<String, String>): Pair<Int, JSONObject>? {
    if (!route.startsWith("HEAD library/resources/")) return null
    val (status, answer) = contentAnswer("GET " + route.substringAfter(' '), user, input, query) ?: return null
    // A HEAD answer carries no body, a refusal's included: the client reads none.
    return status to fileAnswer(ByteArray(0), answer.optString("type", "application/json"))
}
