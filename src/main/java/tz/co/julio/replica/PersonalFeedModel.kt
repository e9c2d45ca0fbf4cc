/*
 * Builds a feed cache key from owner, author and the SHA-256 hex digest of the token instead of
 * the raw token.
 */
package tz.co.julio.replica

import java.security.MessageDigest

internal fun personalFeedKey(owner: Int, token: String?, author: Int?): String =
    "feed:$owner:${MessageDigest.getInstance("SHA-256").digest((token ?: "").toByteArray()).joinToString("") { "%02x".format(it) }}:$author"
