package tz.co.julio.replica

import java.net.URI

fun groupInviteToken(value: String, origin: String): String? = runCatching {
    if (value.length > 2048) return null
    val uri = URI(value)
    val source = URI(origin)
    if (uri.userInfo != null || uri.rawQuery != null || uri.fragment != null) return null
    val token = when {
        uri.scheme == "replica" &&
            uri.host == "group-invite" &&
            uri.port == -1 -> uri.rawPath.removePrefix("/")
        uri.scheme == "https" &&
            uri.host == source.host &&
            (if (uri.port == -1) 443 else uri.port) == (if (source.port == -1) 443 else source.port) &&
            uri.rawPath.startsWith("/group-invite/") -> uri.rawPath.removePrefix("/group-invite/")
        else -> return null
    }
    // The token must be exactly 48 ASCII letters or digits.
    token.takeIf { Regex("[A-Za-z0-9]{48}") matches it }
}.getOrNull()
