/*
 * Builds a Compose AnnotatedString from reply text, turning each numeric bracket marker into a
 * styled URL link when its number maps to a source URL accepted by assistSafeSource.
 */
package tz.co.julio.replica

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.style.TextDecoration
import org.json.JSONObject

// Turns a reply's bracketed source markers, such as [1], into underlined links
// to the matching source URLs.
internal fun assistAnnotated(text: String, result: JSONObject, linkColor: Color): AnnotatedString {
    val builder = AnnotatedString.Builder()
    // Keys come from each source's "number" field, or its 1-based position when that is absent, so
    // a second unnumbered source gets key 2; with duplicate keys, toMap keeps the later one.
    val sources = result.optJSONArray("sources")?.objects().orEmpty().mapIndexedNotNull { index, source ->
        source.optString("url").takeIf(::assistSafeSource)?.let { source.optInt("number", index + 1) to it }
    }.toMap()
    var cursor = 0
    Regex("""\[(\d+)]""").findAll(text).forEach { match ->
        builder.append(text.substring(cursor, match.range.first))
        // An overlong number such as [99999999999] fails toIntOrNull, so that marker stays plain
        // text.
        val url = match.groupValues[1].toIntOrNull()?.let(sources::get)
        if (url != null) {
            val link = LinkAnnotation.Url(url = url, styles = TextLinkStyles(style = SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline)))
            val pushed = builder.pushLink(link)
            // The finally block pops the link, so the text after the marker stays outside it.
            try { builder.append(match.value) } finally { builder.pop(pushed) }
        } else builder.append(match.value)
        // range.last is inclusive, hence the +1.
        cursor = match.range.last + 1
    }
    // Appends the text after the last marker, or the whole text when there are no markers.
    builder.append(text.substring(cursor))
    return builder.toAnnotatedString()
}
