/*
 * Shows a modal bottom sheet listing who viewed an update, with each viewer given as a JSON
 * object. The theme string picks fixed background and foreground colours for three named themes
 * and falls back to the Material colour scheme otherwise. The sheet holds a header with the viewer
 * count, one row per viewer (an avatar plus a primary and optional secondary name), and a Done
 * button. Done and dismissing the sheet both call the same dismiss callback, and model is only
 * passed through to InboxAvatar.
 */
package tz.co.julio.replica

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
fun UpdateViewers(
    viewers: List<JSONObject>,
    model: InboxModel,
    theme: String,
    dismiss: () -> Unit,
) {
    // Any other theme string, including an empty one, gets the Material surface colour.
    val background = when (theme) {
        "gold" -> Color(0xFFFFF4DA)
        "midnight" -> Color(0xFF1C2032)
        "pearl" -> Color(0xFFF4F0FA)
        else -> MaterialTheme.colorScheme.surface
    }
    // The foreground pairs with the background and is reused for the sheet's content colour, the
    // avatar, the dimmed secondary name and the Done label.
    val foreground = when (theme) {
        "gold" -> Color(0xFF292638)
        "midnight" -> Color(0xFFF2F0FC)
        "pearl" -> Color(0xFF292638)
        else -> MaterialTheme.colorScheme.onSurface
    }
    StableBottomSheet(
        onDismissRequest = dismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = background,
        contentColor = foreground,
    ) {
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(.75f)
                .navigationBarsPadding(),
            contentPadding = PaddingValues(24.dp),
        ) {
            item {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Icon(PhIcons.Default.visibility, null)
                    Text(copyText("Viewers"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                    Spacer(Modifier.weight(1f))
                    Text(viewers.size.toString(), style = MaterialTheme.typography.titleLarge)
                }
                Spacer(Modifier.height(18.dp))
            }
            // The empty message is English only when LocalLanguage is "en"; any other value shows
            // the Swahili text.
            if (viewers.isEmpty()) item { InboxEmpty(if (LocalLanguage.current == "en") "No viewers are available for this update." else "Mtazamaji bado hawajapatikana kwa tukio hili.") }
            // Keys come from each viewer's numeric id, so row state follows the viewer rather than
            // the position.
            items(count = viewers.size, key = { viewers[it].optInt("id") }) { index ->
                val viewer = viewers[index]
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // A blank profile_pic becomes null, and a blank name becomes "U" for the
                    // avatar.
                    InboxAvatar(viewer.optString("name").ifBlank { "U" }, viewer.optString("profile_pic").ifBlank { null }, 40.dp, foreground = foreground, model = model)
                    Column(Modifier.weight(1f)) {
                        // trim('@') strips every leading and trailing '@' before one is added
                        // back, so "@@amina" shows as "@amina". A blank username falls back to the
                        // name, then to "User".
                        Text(
                            viewer.optString("username").trim('@').takeIf(String::isNotBlank)?.let { "@$it" }
                                ?: viewer.optString("name").ifBlank { "User" },
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // The name is compared with the untrimmed username, so name "amina" with
                        // username "@amina" still shows both lines.
                        if (viewer.optString("name").isNotBlank() && viewer.optString("username").trim('@').isNotBlank() && viewer.optString("name") != viewer.optString("username")) {
                            Text(viewer.optString("name"), maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall, color = foreground.copy(.78f))
                        }
                    }
                }
            }
            item {
                Spacer(Modifier.height(12.dp))
                OutlinedButton(onClick = dismiss, modifier = Modifier.fillMaxWidth()) { Text(copyText("Done"), color = foreground) }
            }
        }
    }
}
