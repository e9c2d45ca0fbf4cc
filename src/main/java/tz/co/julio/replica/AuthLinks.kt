/*
 * Classifies an incoming link as "verified", "google-complete" or "verify-link", and returns null
 * otherwise, including when URI throws on a malformed string, because runCatching turns the
 * exception into null.
 */
package tz.co.julio.replica

import java.net.URI
import kotlin.text.Regex

object AuthLinks {
    // Accepts only the app's own auth callbacks or verification links on the same HTTPS origin.
    fun destination(value: String, origin: String): String? = runCatching {
        if (value.length > 4096) return@runCatching null
        val uri = URI(value)
        if (uri.userInfo != null || uri.fragment != null) return@runCatching null
        // Custom-scheme callbacks must carry no query and no explicit port.
        if (uri.scheme == "replica" && uri.host == "auth" && uri.rawQuery == null && uri.port == -1) {
            when (uri.path) { "/verified" -> return@runCatching "verified"; "/google-complete" -> return@runCatching "google-complete"; else -> return@runCatching null }
        }
        val base = URI(origin)
        fun port(u: URI) = if (u.port == -1) 443 else u.port
        if (uri.scheme == "https" && base.scheme == "https" && uri.host == base.host && port(uri) == port(base) && uri.path.matches(Regex("/auth/mobile/verify/[0-9]+/[a-f0-9]{40}")) && uri.rawQuery != null) "verify-link" else null
    }.getOrNull()
}
