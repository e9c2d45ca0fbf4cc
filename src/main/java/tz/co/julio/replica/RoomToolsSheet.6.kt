/*
 * Turns a JSON document tree into Compose styled text and renders nested document nodes in padded
 * columns. artifactInline walks the tree from its root, appending text runs and styling each run
 * from its marks. ArtifactNode hands a child node to ArtifactDocument one level deeper. openLink
 * starts an outside view intent from the activity for a link.
 */
package tz.co.julio.replica

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Opens a link in an outside app; failures such as a missing handler are ignored.
private fun openLink(activity: MainActivity, link: String) {
    runCatching {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    }
}

@Composable
private fun ArtifactNode(node: JSONObject, activity: MainActivity, depth: Int) {
    // Each nesting level adds 8dp of padding on every side, so deeper nodes are indented further.
    Column(Modifier.padding(8.dp)) { ArtifactDocument(node, activity, depth + 1) }
}

// Builds styled text from a document node; only http and https links become clickable.
internal fun artifactInline(node: JSONObject, linkColor: Color): AnnotatedString = buildAnnotatedString {
    // The depth parameter counts levels below the root passed in at 0.
    fun write(n: JSONObject, depth: Int) {
        // Guards against overly deep nesting.
        if (depth > 20) return
        // Node types not listed here, including nodes with no type, fall to the else branch and
        // recurse into their content.
        when (n.optString("type")) {
            "hardBreak" -> append("\n")
            "text" -> {
                // The start and end offsets bracket only the text just appended. For example, with
                // 5 characters already built, appending "hi" gives the range 5 to 7.
                val start = length; append(n.optString("text")); val end = length
                // Unknown mark types add no style. A link stores its href under the "URL"
                // annotation tag over the run's range.
                n.optJSONArray("marks")?.let { marks -> marks.objects()?.forEach { m -> when (m.optString("type")) { "bold" -> addStyle(SpanStyle(fontWeight = FontWeight.Bold), start, end); "italic" -> addStyle(SpanStyle(fontStyle = FontStyle.Italic), start, end); "underline" -> addStyle(SpanStyle(textDecoration = TextDecoration.Underline), start, end); "strike" -> addStyle(SpanStyle(textDecoration = TextDecoration.LineThrough), start, end); "link" -> { val href = m.optJSONObject("attrs")?.optString("href").orEmpty(); if (Uri.parse(href).scheme in listOf("http", "https")) { addStringAnnotation("URL", href, start, end); addStyle(SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline), start, end) } } } } }
            }
            else -> n.optJSONArray("content")?.objects()?.forEach { write(it, depth + 1) }
        }
    }
    // With the depth guard, levels 0 through 20 are written.
    write(node, 0)
}
