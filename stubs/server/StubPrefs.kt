// Stand-in for the app's backend, for tries and tests: this phone's connection pause, which the server
// keeps per signed-in device, and the account's Manager sessions (the business app signs them in; a
// test adds them as it would), listed and disconnected.
package tz.co.julio.replica.stubs.server

import org.json.JSONArray
import org.json.JSONObject
import tz.co.julio.replica.stubs.server.StubState.User

// A Manager installation signed in to the user's account.
fun StubState.addManagerSession(user: User, deviceName: String): JSONObject = synchronized(this) {
    JSONObject().put("id", hex(8)).put("user_id", user.id).put("device_name", deviceName).put("last_seen_at", now().toString())
        .also { managerSessions += it }
}

internal fun StubState.prefsAnswer(route: String, user: User, input: JSONObject, token: String?): Pair<Int, JSONObject>? {
    val mine = managerSessions.filter { it.getInt("user_id") == user.id }
    return when {
        route == "PUT push/devices/current/connection-pause" -> {
            val device = token!!
            if (input.optBoolean("paused")) pausedDevices += device else pausedDevices -= device
            200 to JSONObject().put("paused", device in pausedDevices)
        }
        route == "GET manager-connections" -> 200 to JSONObject().put("sessions", JSONArray(mine))
        route.startsWith("DELETE manager-connections/") -> {
            // Another account's session is not found, as an unknown one.
            val session = mine.firstOrNull { it.getString("id") == route.substringAfterLast('/') } ?: return 404 to message("This session is not available.")
            managerSessions -= session
            200 to JSONObject().put("ok", true)
        }
        else -> null
    }
}
