package tz.co.julio.replica

import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * Placeholder for the Phosphor icons: each name draws a short word taken from it, in the machine's
 * default font, bold for the bold weight.
 */
object PhosphorVectors {
    private val cache = HashMap<Triple<String, Boolean, Boolean>, ImageVector>()

    fun get(name: String, bold: Boolean, mirrored: Boolean): ImageVector = synchronized(cache) {
        cache.getOrPut(Triple(name, bold, mirrored)) { build(name, bold, mirrored) }
    }

    private fun build(name: String, bold: Boolean, mirrored: Boolean): ImageVector {
        // The placeholder is a short word from the name: its first word, at most five letters.
        val word = name.split('-').first().take(5)
        val outline = Path()
        Paint().apply { textSize = 100f; typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT }
            .getTextPath(word, 0, word.length, 0f, 0f, outline)
        val bounds = RectF().also { outline.computeBounds(it, true) }
        // As large as the 24-unit viewport allows, centred.
        val scale = 24f / maxOf(bounds.width(), bounds.height(), 1f)
        // Points as (fraction of the length, x, y); a new contour starts where the fraction doesn't move.
        val points = outline.approximate(0.2f)
        return ImageVector.Builder(
            name = name,
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
            autoMirror = mirrored,
        ).path(
            // Icon tints the word; the colour here only has to be opaque.
            fill = SolidColor(Color.Black),
        ) {
            for (i in points.indices step 3) {
                val x = 12f + (points[i + 1] - bounds.centerX()) * scale
                val y = 12f + (points[i + 2] - bounds.centerY()) * scale
                if (i == 0 || points[i] == points[i - 3]) {
                    if (i > 0) close()
                    moveTo(x, y)
                } else lineTo(x, y)
            }
            close()
        }.build()
    }
}
