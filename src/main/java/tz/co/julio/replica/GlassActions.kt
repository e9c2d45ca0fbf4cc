/*
 * Builds a modal action sheet: GlassActions opens a dialog with an optional preview card above a
 * rounded, translucent panel, and callers fill that panel with GlassActionRow entries.
 * HeldMessagePreview turns a message JSON object into preview content for such a sheet. While a
 * sheet is in composition it adds itself to the shared model.glassOverlays counter, so other code
 * reading that counter can see how many sheets are open.
 */
package tz.co.julio.replica

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import org.json.JSONObject

/**
 * The dialog turns off the platform default width so the column's own limits apply. It is at most
 * 440dp wide and at most 85% of the screen height, so an 800dp-tall screen gives 680dp. Taller
 * content scrolls, and imePadding keeps it above the keyboard.
 */
@Composable fun GlassActions(model: InboxModel, dismiss: () -> Unit, preview: (@Composable () -> Unit)? = null, content: @Composable ColumnScope.() -> Unit) {
    // Keyed on model, the counter goes up once when the sheet enters composition and down when it
    // is disposed. The floor at zero stops it going negative if the count was reset while the
    // sheet was open.
    DisposableEffect(model) { model.glassOverlays++; onDispose { model.glassOverlays = (model.glassOverlays - 1).coerceAtLeast(0) } }
    Dialog(onDismissRequest = dismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) { Column(Modifier.widthIn(max = 440.dp).fillMaxWidth().padding(horizontal = 20.dp).heightIn(max = (LocalConfiguration.current.screenHeightDp * 0.85f).dp).imePadding().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        preview?.let { Surface(shape = RoundedCornerShape(24.dp), color = MaterialTheme.colorScheme.primaryContainer, shadowElevation = 8.dp) { Box(Modifier.fillMaxWidth().padding(18.dp), contentAlignment = Alignment.TopStart) { it() } } }
        // The caller's content runs in a ColumnScope with 4dp spacing, so action rows stack
        // vertically inside the panel.
        Surface(shape = RoundedCornerShape(28.dp), color = MaterialTheme.colorScheme.surface.copy(alpha = 0.96f), border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f)), shadowElevation = 18.dp) { Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp), content = content) }
    } }
}
/**
 * When danger is true, both the background and the icon and text tint switch to error colors.
 * enabled goes to the Surface, which ignores clicks when it is false. The label passes through
 * copyText before it is shown.
 */
@Composable fun GlassActionRow(label: String, icon: ImageVector, danger: Boolean = false, enabled: Boolean = true, click: () -> Unit) {
    val shape = RoundedCornerShape(18.dp); val containerColor = if (danger) MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.5f) else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f)
    Surface(onClick = click, enabled = enabled, shape = shape, color = containerColor) { Row(Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(horizontal = 16.dp, vertical = 13.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) { val color = if (danger) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface; Icon(icon, null, Modifier.size(23.dp), tint = color); Text(copyText(label), Modifier.weight(1f), color = color, style = MaterialTheme.typography.bodyLarge); Icon(PhIcons.Default.ChevronRight, null, Modifier.size(18.dp), tint = color.copy(alpha = .5f)) } }
}
/**
 * The literal string "null" counts as absent, since org.json's optString can return it for a JSON
 * null. A sticker is drawn at size 80. The text line shows when there is text or no sticker, so a
 * message with neither shows "Shared a file", while a sticker alone shows no text.
 */
@Composable fun HeldMessagePreview(message: JSONObject) { Column(verticalArrangement = Arrangement.spacedBy(6.dp)) { if (message.optBoolean("is_forwarded")) ForwardedBadge(); val text = message.optString("body").takeIf { it != "null" }.orEmpty(); val sticker = message.optString("sticker_id").takeIf { it.isNotBlank() && it != "null" }; sticker?.let { StickerArtwork(it, 80) }; if (text.isNotBlank() || sticker == null) Text(text.ifBlank { copyText("Shared a file") }, maxLines = 5, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyLarge) } }
