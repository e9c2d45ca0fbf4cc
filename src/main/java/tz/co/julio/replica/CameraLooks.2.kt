/*
 * Shows a horizontal, tappable row of round swatches, one per camera look, each painting the
 * caller's preview bitmap through that look's color matrix or a person icon when no usable bitmap
 * is given. The caller owns the selection: `selected` drives the border and label highlight, and
 * taps only report an id through `choose`.
 */
package tz.co.julio.replica

import android.graphics.Bitmap
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.RectF
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.dp

@Composable
fun CameraLookPicker(selected: String, premium: Boolean = false, preview: Bitmap? = null, choose: (String) -> Unit) {
    // Portrait looks are appended after the base list only for premium, so they always sit at the
    // end; two looks sharing an id would highlight together.
    val looks = CameraLooks.items + if (premium) CameraLooks.portraits else emptyList()
    LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Tiles are keyed by position only, so reordering the lists reuses tile state by index.
        items(looks.size) { index ->
            val look = looks[index]
            // Both swatch and label are tappable, and re-tapping the selected look still calls
            // `choose`.
            Column(modifier = Modifier.clickable { choose(look.id) }, horizontalAlignment = Alignment.CenterHorizontally) {
                Box(
                    Modifier.size(64.dp).clip(CircleShape).background(MaterialTheme.colorScheme.surfaceVariant)
                        .border(if (look.id == selected) 3.dp else 1.dp, if (look.id == selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // Drawing a recycled bitmap throws, so that case falls back to the icon.
                    if (preview != null && !preview.isRecycled) {
                        // Draws the live preview through the look's color matrix
                        Canvas(Modifier.fillMaxSize().padding(3.dp).clip(CircleShape)) {
                            val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply { colorFilter = ColorMatrixColorFilter(look.matrix()) }
                            // A null source rect takes the whole bitmap and stretches it to the
                            // canvas, 58dp square after the 3dp padding on each side of 64dp,
                            // ignoring aspect ratio.
                            drawIntoCanvas { canvas -> canvas.nativeCanvas.drawBitmap(preview, null, RectF(0f, 0f, size.width, size.height), paint) }
                        }
                    } else Icon(PhIcons.Regular.person, copyText("Camera preview unavailable"), Modifier.size(30.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // Label color follows the same selected test as the border.
                Text(look.label, style = MaterialTheme.typography.labelSmall, color = if (look.id == selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface)
            }
        }
    }
}
