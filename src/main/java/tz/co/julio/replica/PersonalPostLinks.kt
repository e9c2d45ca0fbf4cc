package tz.co.julio.replica

import java.net.URI

/** Extracts a post id only from exact HTTPS links for the configured server or a replica post link. */
internal fun personalPostLink(value: String, origin: String): Int? = runCatching {
    // Malformed input throws inside runCatching and yields null.
    val link = URI(value)
    val root = URI(origin)
    // Links with user info, a query or a fragment are never accepted.
    if (link.rawUserInfo != null || link.rawQuery != null || link.rawFragment != null) return null
    val id = when {
        link.scheme == "https" && link.host == root.host && link.port == root.port ->
            link.rawPath!!.takeIf { it.matches(Regex("/p/[1-9][0-9]{0,9}")) }?.removePrefix("/p/")
        link.scheme == "replica" && link.host == "post" && link.port == -1 ->
            link.rawPath!!.takeIf { it.matches(Regex("/[1-9][0-9]{0,9}")) }?.removePrefix("/")
        else -> null
    }
    // The regex allows ten digits, so values past Int range, such as 9999999999, end up null here.
    id?.toIntOrNull()?.takeIf { it > 0 }
}.getOrNull()
