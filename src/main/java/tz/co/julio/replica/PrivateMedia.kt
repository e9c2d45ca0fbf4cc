/*
 * Turns a media URL into a path under `/api/mobile/v1` on the same origin, keeping the source
 * query string, or returns null. The URL is first resolved against the origin, so relative links
 * are accepted. Older web prefixes are rewritten to mobile paths, and the result must then match
 * an allowed pattern or pass `avatarPresetPath`.
 */
package tz.co.julio.replica

import okhttp3.HttpUrl

// Maps a same-origin media URL onto an approved mobile API path, or returns null.
fun privateMediaUrl(origin: HttpUrl, url: String): HttpUrl? {
    val source = origin.resolve(url) ?: return null
    // A different host, scheme or port, or any username or password in the URL, rejects it before
    // the path is examined.
    if (source.host != origin.host || source.scheme != origin.scheme || source.port != origin.port || source.username.isNotEmpty() || source.password.isNotEmpty()) return null
    val path = source.encodedPath
    val normalized = when {
        // Business media IDs must be exactly 36 characters of lowercase hex and hyphens.
        path.matches(Regex("^/business-media/[a-f0-9-]{36}$")) -> "/api/mobile/v1$path"
        path.startsWith("/api/mobile/v1/") -> path
        path.startsWith("/library/resources/") -> "/api/mobile/v1$path"
        path.startsWith("/communication/avatars/") -> path.replace("/communication/avatars/", "/api/mobile/v1/avatars/")
        path.startsWith("/messaging/") -> path.replace("/messaging/", "/api/mobile/v1/")
        path.matches(Regex("^/communication/moments/[A-Z0-9]{26}/(media|audio)$")) -> path.replace("/communication/", "/api/mobile/v1/")
        path.matches(Regex("^/quick-replicas/[A-Z0-9]{26}/participants/[0-9]+/avatar$")) -> path.replace("/quick-replicas/", "/api/mobile/v1/rooms/")
        else -> return null
    }
    val businessMedia = Regex("^/api/mobile/v1/business-media/[a-f0-9-]{36}$")
    // Business-media paths return here without going through the later allow checks.
    if (normalized.matches(businessMedia)) return origin.newBuilder().encodedPath(normalized).encodedQuery(source.encodedQuery).build()
    // A `[^/]+` segment accepts any single path segment. `[A-Z0-9]{26}` requires a 26-character
    // uppercase alphanumeric ID.
    val allowed = Regex("^/api/mobile/v1/(library/resources/[^/]+/(preview|download)|avatars/[^/]+|groups/[^/]+/photo|rooms/[A-Z0-9]{26}/participants/[0-9]+/avatar|conversations/[^/]+/messages/[^/]+/link-image)$")
    if (normalized.matches(Regex("^/api/mobile/v1/link-previews/messages/[0-9]+/image$"))) return origin.newBuilder().encodedPath(normalized).encodedQuery(source.encodedQuery).build()
    // The path is rejected only when it fails every pattern here and `avatarPresetPath` also
    // rejects it.
    if (!normalized.matches(allowed) &&
        !normalized.matches(Regex("^/api/mobile/v1/moments/[A-Z0-9]{26}/(media|audio)$")) &&
        !normalized.matches(Regex("^/api/mobile/v1/groups/[A-Z0-9]{26}/posts/[0-9]+/(media/[A-Z0-9]{26}|link-image)$")) &&
        !normalized.matches(Regex("^/api/mobile/v1/(feed/posts/[0-9]+/media/[A-Z0-9]{26}|people/[0-9]+/cover)$")) &&
        !avatarPresetPath(normalized)
    ) return null
    // Only the origin's scheme, host and port are kept. The query is copied over unchanged, or
    // left out when the source has none.
    return origin.newBuilder().encodedPath(normalized).encodedQuery(source.encodedQuery).build()
}
