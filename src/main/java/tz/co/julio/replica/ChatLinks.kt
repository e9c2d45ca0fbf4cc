/*
 * Checks the first 30 http or www matches in the text. It trims trailing punctuation and
 * unbalanced closing brackets, and adds https to bare www addresses. It keeps only http or https
 * URIs with a host, no user info, and at most 2,048 characters.
 */
package tz.co.julio.replica

import java.net.URI

fun chatLinks(text: String): List<ChatLink> =
    Regex("""(?i)(?<![\w@])(?:https?://|www\.)[^\s<>"\u0000-\u001f]+""")
        .findAll(text)
        .take(30)
        .mapNotNull { match ->
            var raw = match.value.trimEnd('.', ',', ';', ':', '!', '?')
            while (raw.endsWith(')') && raw.count { it == ')' } > raw.count { it == '(' }) {
                raw = raw.dropLast(1)
            }
            while (raw.endsWith(']') && raw.count { it == ']' } > raw.count { it == '[' }) {
                raw = raw.dropLast(1)
            }
            val url = if (raw.startsWith("www.", ignoreCase = true)) "https://$raw" else raw
            val valid = runCatching {
                val uri = URI(url)
                uri.scheme?.lowercase() in setOf("https", "http") &&
                    !uri.host.isNullOrBlank() &&
                    uri.rawUserInfo == null
            }.getOrDefault(false) && url.length <= 2_048
            // The span measures the trimmed text without the added prefix, so it indexes the
            // original string.
            if (valid) ChatLink(match.range.first, match.range.first + raw.length, url) else null
        }
        .toList()
