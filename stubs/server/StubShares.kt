// Stand-in for the app's backend, for tries and tests: the chats a share from another app may go to,
// found by type and by a part of their name, a page at a time.
package tz.co.julio.replica.stubs.server

import org.json.JSONArray
import org.json.JSONObject
import tz.co.julio.replica.stubs.server.StubState.User

internal fun StubState.shareAnswer(route: String, user: User, input: JSONObject, query: Map<String, String>): Pair<Int, JSONObject>? {
    if (route != "POST conversations/search") return null
    val search = input.optString("search").trim()
    // The cursor is the id of the last chat of the page before.
    val rows = conversations.filter { user.id in it.members && it.id !in user.hidden + user.deleted }.map { row(it, user) }
        .filter { it.getString("type") == input.optString("type") && it.getString("name").contains(search, ignoreCase = true) }
        .sortedWith(compareByDescending<JSONObject> { it.getString("last_message_at") }.thenBy { it.getString("id") })
    val after = input.optString("before").takeUnless { it.isBlank() || it == "null" }
    val rest = if (after == null) rows else rows.dropWhile { it.getString("id") != after }.drop(1)
    val shown = rest.take(25)
    return 200 to JSONObject().put("conversations", JSONArray(shown.map { it.put("status", "active") }))
        .put("cursor", if (rest.size > shown.size) shown.last().getString("id") else JSONObject.NULL)
}
