/*
 * Builds owner-scoped SHA-256 cache keys and decides when cached media may replace a network
 * result.
 */
package tz.co.julio.replica

import java.io.IOException
import java.security.MessageDigest

object MediaCachePolicy {
    const val MAX_CACHE = 100L * 1024 * 1024
    const val MAX_ITEM = 30 * 1024 * 1024

    fun key(owner: Int, url: String, version: String): String {
        require(owner > 0)
        return MessageDigest.getInstance("SHA-256").digest("$owner:$url:$version".toByteArray())
            .joinToString("") { "%02x".format(it) }
    }
    fun allowsOffline(cached: Boolean, receivedServerResponse: Boolean) = cached && !receivedServerResponse
    /**
     * A 404 rejects the retained copy, while no status, 429 or 500-504 accepts it; any error that
     * is not an ApiFailure counts as no status.
     */
    fun canUseRetained(cached: Boolean, httpStatus: Int?) =
        cached && (httpStatus == null || httpStatus == 429 || httpStatus in 500..504)
    fun offlineFallback(error: IOException, cached: Boolean) = canUseRetained(cached, (error as? ApiFailure)?.status)
}
