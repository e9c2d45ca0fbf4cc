/*
 * Checks that decide whether cached account data may be used. Both permits and permitsCache need a
 * positive owner equal to the cached owner, and a binding equal to the SHA-256 hex fingerprint of
 * the token.
 */
package tz.co.julio.replica

import java.security.MessageDigest

object AccountIsolation {
    fun permits(
        owner: Int,
        cachedOwner: Int,
        binding: String?,
        token: String?,
        expiry: Long,
        now: Long,
    ): Boolean {
        // Also requires an unexpired token, and expiry equal to now counts as expired.
        return owner > 0 && cachedOwner == owner && token != null &&
            expiry > now && binding != null && binding == fingerprint(token)
    }

    fun currentOwner(expected: Int, current: Int): Boolean =
        expected > 0 && expected == current

    fun permitsCache(
        owner: Int,
        cachedOwner: Int,
        binding: String?,
        token: String?,
        revoked: Boolean = false,
    ): Boolean {
        // A null token becomes empty and fails isNotBlank instead of throwing.
        val current = token.orEmpty()
        return !revoked && owner > 0 && owner == cachedOwner &&
            current.isNotBlank() && binding == fingerprint(current)
    }

    fun fingerprint(token: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(token.toByteArray())
            .joinToString("") { "%02x".format(it) }
}
