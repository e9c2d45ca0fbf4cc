/*
 * Validates a password-reset URL against the server origin and extracts email and token, returning
 * null for anything malformed or mismatched. Two forms are accepted: /auth/mobile/reset with
 * exactly email and token in the fragment, or /reset-password/ plus 64 hex characters with email
 * as the only query field.
 */
package tz.co.julio.replica

import java.net.URI
import java.net.URLDecoder

class PasswordResetLink(
    val email: String,
    val token: String
) {
    /**
     * Returns a fixed string, so string conversion never exposes the email or token.
     */
    override fun toString() = "PasswordResetLink(redacted)"

    companion object {
        fun parse(value: String, origin: String): PasswordResetLink? = runCatching {
            if (value.length > 4096) return null
            val url = URI(value)
            val server = URI(origin)
            if (url.scheme != "https" || server.scheme != "https" || url.host != server.host ||
                url.port.defaultPort() != server.port.defaultPort() || url.userInfo != null
            ) return null
            val token: String
            val email: String
            if (url.rawPath == "/auth/mobile/reset" && url.rawQuery == null) {
                val data = fields(url.rawFragment) ?: return null
                if (data.keys != setOf("email", "token")) return null
                token = data.getValue("token")
                email = data.getValue("email")
            } else {
                if (url.rawFragment != null) return null
                val path = url.rawPath
                if (!Regex("/reset-password/[a-f0-9]{64}").matches(path)) return null
                val data = fields(url.rawQuery) ?: return null
                if (data.keys != setOf("email")) return null
                token = path.substringAfterLast('/')
                email = data.getValue("email")
            }
            // The token is checked here because the fragment form has no earlier pattern check.
            if (!Regex("[a-f0-9]{64}").matches(token) || email.length > 255 ||
                !Regex("[^\\s@]+@[^\\s@]+\\.[^\\s@]+").matches(email) ||
                email.any(Char::isISOControl)
            ) return null
            PasswordResetLink(email, token)
        }.getOrNull()

        private fun Int.defaultPort() = if (this == -1) 443 else this

        private fun fields(raw: String?): Map<String, String>? {
            if (raw == null) return null
            return buildMap {
                raw.split('&').forEach { field ->
                    val parts = field.split('=', limit = 2)
                    if (parts.size != 2) return null
                    val key = URLDecoder.decode(parts[0], "UTF-8")
                    val value = URLDecoder.decode(parts[1], "UTF-8")
                    if (put(key, value) != null) return null
                }
            }
        }
    }
}
