/*
 * Draws a small status icon whose glyph and tint are both chosen from the same string key.
 */
package tz.co.julio.replica

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun CustomStatusIcon(key: String, size: Int = 18) {
  // Both when blocks must list the same keys; otherwise a key would get a specific glyph but the
  // fallback tint, or the reverse.
  val icon = when (key) {
    "coffee" -> PhIcons.Default.Coffee
    "travel" -> PhIcons.Default.Flight
    "work" -> PhIcons.Default.Work
    "heart" -> PhIcons.Default.Favorite
    else -> PhIcons.Default.AutoAwesome
  }
  val tint = when (key) {
    "coffee" -> 0xFFA5754B
    "travel" -> 0xFF3C9BA5
    "work" -> 0xFF6288C6
    "heart" -> 0xFFD17592
    else -> 0xFF9B79D0
  }

  // The size is in dp, so the default draws an 18dp square.
  Icon(icon, contentDescription = "Custom status", modifier = Modifier.size(size.dp), tint = Color(tint))
}
