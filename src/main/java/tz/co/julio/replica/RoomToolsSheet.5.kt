/*
 * Renders a JSON node tree as Compose UI, choosing a layout for each node by its "type" string and
 * recursing through "content" arrays. Headings, paragraphs, text runs and table cells are drawn
 * directly, and any other type becomes a vertical container for its children. Links open through
 * the given activity with an ACTION_VIEW intent, only for http or https URIs. Images are shown
 * only when embedded as base64 PNG, JPEG or WebP data URIs.
 */
package tz.co.julio.replica

import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import org.json.JSONObject

// Draws one node of an artifact document and, recursively, its children.
@Composable
internal fun ArtifactDocument(
    node: JSONObject,
    activity: MainActivity,
    depth: Int = 0,
) {
    // Stop rendering documents that nest too deeply.
    if (depth > 20) return
    // A missing "type" reads as an empty string, so the node falls to the generic container
    // branch.
    when (node.optString("type")) {
        "heading", "paragraph" -> {
            val text = artifactInline(node, MaterialTheme.colorScheme.primary)
            val style = if (node.optString("type") == "heading")
                MaterialTheme.typography.titleMedium.copy(color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold)
            else MaterialTheme.typography.bodyMedium.copy(color = MaterialTheme.colorScheme.onSurface)
            // A tap looks up the first "URL" annotation covering the tapped character offset, and
            // taps outside annotated spans do nothing.
            ClickableText(
                text = text,
                style = style,
                onClick = { offset ->
                    text.getStringAnnotations("URL", offset, offset).firstOrNull()?.let { annotation ->
                        val uri = Uri.parse(annotation.item)
                        // Lowercasing lets "HTTPS" match, and a URI with no scheme gives null,
                        // which is not in the list.
                        if (uri.scheme?.lowercase() in listOf("https", "http")) {
                            // runCatching keeps a failed launch, such as no app that can handle
                            // the URI, from crashing the screen.
                            runCatching {
                                activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
                            }
                        }
                    }
                },
            )
        }
        "image" -> {
            val source = node.optJSONObject("attrs")?.optString("src").orEmpty()
            if (source.startsWith("data:image/png;base64,") || source.startsWith("data:image/jpeg;base64,") || source.startsWith("data:image/webp;base64,")) {
                // Keyed on source, so decoding reruns only when the data URI changes, and a decode
                // failure yields null bytes.
                val bytes = remember(source) {
                    // For "data:image/png;base64,AAAA" the payload passed to the decoder is
                    // "AAAA".
                    runCatching { Base64.decode(source.substringAfter(','), Base64.DEFAULT) }.getOrNull()
                }
                AsyncImage(
                    model = bytes,
                    contentDescription = "Presented image",
                    modifier = Modifier.fillMaxWidth().heightIn(max = 280.dp),
                )
            } else Text(copyText("Image unavailable"), style = MaterialTheme.typography.labelSmall)
        }
        "table" -> Column(modifier = Modifier.horizontalScroll(rememberScrollState())) {
            // Rows render one level deeper, and the scroll state lets rows wider than the screen
            // scroll sideways.
            node.optJSONArray("content")?.objects()?.forEach { row -> ArtifactDocument(row, activity, depth + 1) }
        }
        "tableRow" -> Row {
            // Each cell gets a fixed 160dp width with an outline border, so a four-cell row is
            // 640dp wide.
            node.optJSONArray("content")?.objects()?.forEach { cell ->
                Surface(modifier = Modifier.width(160.dp), border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)) {
                    // Cells render at the row's depth, not depth + 1.
                    ArtifactDocument(cell, activity, depth)
                }
            }
        }
        "text" -> {
            // Only the first link mark counts, and a node without one yields null and renders as
            // plain text.
            val link = node.optJSONArray("marks")?.objects()
                ?.firstOrNull { it.optString("type") == "link" }
                ?.optJSONObject("attrs")?.optString("href")
            Text(
                text = node.optString("text"),
                modifier = if (link != null && Uri.parse(link).scheme in listOf("https", "http")) {
                    Modifier.clickable {
                        runCatching {
                            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
                        }
                    }
                } else Modifier,
            )
        }
        else -> Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // A node with no "content" array renders as an empty column.
            node.optJSONArray("content")?.objects()?.forEach { child -> ArtifactDocument(child, activity, depth + 1) }
        }
    }
}
