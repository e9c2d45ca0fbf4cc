// Stand-in for the app's backend, for tries and tests: finding phone contacts among the users (only
// those who let their number be found), at most 300 numbers a minute for each user, and the people a
// user is connected with through their chats.
package tz.co.julio.replica.stubs.server

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject
import tz.co.julio.replica.stubs.server.StubState.User

internal fun StubState.contactsAnswer(route: String, user: User, input: JSONObject, query: Map<String, String>): Pair<Int, JSONObject>? = when (route) {
    "POST phone-discovery" -> {
        val numbers = input.optJSONArray("phone_numbers") ?: JSONArray()
        val recent = user.discoveries.filter { it.first.isAfter(now().minusSeconds(60)) }
        when {
            numbers.length() !in 1..100 -> 422 to message("Send between 1 and 100 numbers.")
            recent.sumOf { it.second } + numbers.length() > 300 -> 429 to message("Too many requests.")
            else -> {
                user.discoveries.retainAll(recent.toSet())
                user.discoveries += now() to numbers.length()
                val matches = (0 until numbers.length()).mapNotNull { index ->
                    users.firstOrNull { it.id != user.id && it.phone.isNotBlank() && it.phone == numbers.optString(index) && it.preferences.optBoolean("phone_discoverable") }
                        ?.let { found -> JSONObject().put("index", index).put("replica_id", found.replicaId).put("name", found.name).put("id", found.id) }
                }
                200 to JSONObject().put("matches", JSONArray(matches))
            }
        }
    }
    // Everyone who shares a chat with the user.
    "GET connections" -> 200 to JSONObject().put("contacts", JSONArray(conversations.filter { user.id in it.members }.flatMap { it.members }.distinct()
        .filter { it != user.id }.map { user(it) }.sortedBy { it.name }.map { JSONObject().put("id", it.id).put("name", it.name).put("avatar_url", it.photo?.let { photo -> "/api/mobile/v1/avatars/${photo.id}" } ?: "") }))
    else -> null
}
