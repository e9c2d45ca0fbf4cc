// Stand-in for the app's backend, for tries and tests: the account's locks (the app's, by target),
// each kept as a hash of its password. Setting one takes the current lock when there is one, a reset
// takes the account's password instead, and a phone without a copy of the lock checks it here.
package tz.co.julio.replica.stubs.server

import java.security.MessageDigest
import org.json.JSONObject
import tz.co.julio.replica.stubs.server.StubState.User

// Tests seed a lock with it, as an earlier setup would have.
fun StubState.lockHash(password: String) = hex(MessageDigest.getInstance("SHA-256").digest(password.toByteArray()))

internal fun StubState.lockAnswer(route: String, user: User, input: JSONObject, query: Map<String, String>): Pair<Int, JSONObject>? {
    val target = input.optString("target", "app")
    val password = input.optString("password")
    val lock = user.locks[target]
    return when (route) {
        "POST app-lock/setup", "POST app-lock/reset" -> {
            if (route.endsWith("reset")) {
                if (!passwordMatches(user, input.optString("account_password"))) return 422 to message("Your account password is not correct.")
            } else if (lock != null && (input.isNull("current_lock") || lockHash(input.optString("current_lock")) != lock)) {
                return 422 to message("Your current lock does not match.")
            }
            if (password.length < 6 || password != input.optString("password_confirmation")) return 422 to message("The lock confirmation does not match.")
            user.locks[target] = lockHash(password)
            200 to JSONObject().put("ok", true)
        }
        "POST app-lock/verify" ->
            if (lock != null && lockHash(password) == lock) 200 to JSONObject().put("ok", true) else 422 to message("That lock is not correct.")
        else -> null
    }
}
