/*
 * Turns a link into a BusinessDestination for an order, a business, or a product within a
 * business, and returns null for anything else. Only https links with the same host and port as
 * origin, or links with the replica scheme, are accepted. Any user info, query or fragment rejects
 * the link.
 */
package tz.co.julio.replica

import java.net.URI
import java.util.UUID

fun businessLink(value: String, origin: String): BusinessDestination? {
    val uri = runCatching { URI(value) }.getOrNull() ?: return null
    val server = runCatching { URI(origin) }.getOrNull() ?: return null
    if (uri.userInfo != null || uri.fragment != null || uri.query != null) return null
    // && binds tighter than ||, so the port and "/order/" checks apply only to the https case.
    if (uri.scheme == "https" && uri.host == server.host && uri.port == server.port && uri.path?.startsWith("/order/") == true ||
        uri.scheme == "replica" && uri.host == "order" && uri.port == -1) {
        val id = uri.path.orEmpty().removePrefix("/order/").trimStart('/')
        return id.takeIf { it.isValidUuid() }?.let { BusinessDestination(order = it) }
    }
    val segments = when {
        uri.scheme == "replica" && uri.host == "business" && uri.port == -1 -> listOf("business") + uri.path.orEmpty().split('/').filter { it.isNotBlank() }
        uri.scheme == "https" && uri.host == server.host && uri.port == server.port -> uri.path.orEmpty().split('/').filter { it.isNotBlank() }
        else -> return null
    }
    // Blank segments are dropped, so "/business//<id>/" still gives exactly two segments.
    if (segments.size == 2 && segments[0] == "business" && segments[1].isValidUuid()) return BusinessDestination(business = segments[1])
    if (segments.size == 4 && segments[0] == "business" && segments[1].isValidUuid() && segments[2] == "product" && segments[3].isValidUuid()) {
        return BusinessDestination(business = segments[1], product = segments[3])
    }
    return null
}

// Only canonical UUID text (as UUID.toString renders it) counts as valid.
private fun String.isValidUuid() = runCatching { UUID.fromString(this).toString() == this }.getOrDefault(false)
