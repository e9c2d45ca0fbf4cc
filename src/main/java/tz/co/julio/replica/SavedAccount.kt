/*
 * Wraps a stored user JSON with an optional credential and an expiry, and serializes all three
 * back into one JSON object.
 */
package tz.co.julio.replica

import org.json.JSONObject

class SavedAccount internal constructor(
    val user: JSONObject,
    val credential: String?,
    val expires: Long,
) {
    val owner: Int get() = user.getInt("id")
    val name: String get() = user.optString("name").ifBlank { "Ciao account" }
    val replicaId: String get() = user.optString("replica_id")
    /**
     * Usable only with a non-blank credential and an expiry strictly after now, so expires equal
     * to now counts as expired.
     */
    fun usable(now: Long): Boolean = !credential.isNullOrBlank() && expires > now
    fun encode() = JSONObject()
        .put("user", user)
        .put("credential", credential ?: JSONObject.NULL)
        .put("expires", expires)

    override fun toString() = "SavedAccount(credentials=redacted)"
}
