package tz.co.julio.replica

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * Placeholder for the Phosphor icons: each name draws one plain shape (circle, square, diamond or
 * triangle) chosen from the name, filled for the bold weight and outlined for the regular one.
 */
object PhosphorVectors {
    private val cache = HashMap<Triple<String, Boolean, Boolean>, ImageVector>()

    fun get(name: String, bold: Boolean, mirrored: Boolean): ImageVector = synchronized(cache) {
        cache.getOrPut(Triple(name, bold, mirrored)) { build(name, bold, mirrored) }
    }

    private fun build(name: String, bold: Boolean, mirrored: Boolean): ImageVector =
        ImageVector.Builder(
            name = name,
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
            autoMirror = mirrored,
        ).path(
            // Icon tints the shape; the colour here only has to be opaque.
            fill = if (bold) SolidColor(Color.Black) else null,
            stroke = if (bold) null else SolidColor(Color.Black),
            strokeLineWidth = 2.5f,
        ) {
            // String.hashCode is fixed by the language, so a name keeps its shape from run to run.
            when (Math.floorMod(name.hashCode(), 4)) {
                0 -> {
                    moveTo(12f, 4f)
                    arcTo(8f, 8f, 0f, isMoreThanHalf = true, isPositiveArc = true, 12f, 20f)
                    arcTo(8f, 8f, 0f, isMoreThanHalf = true, isPositiveArc = true, 12f, 4f)
                }
                1 -> {
                    moveTo(5f, 5f)
                    lineTo(19f, 5f)
                    lineTo(19f, 19f)
                    lineTo(5f, 19f)
                }
                2 -> {
                    moveTo(12f, 3f)
                    lineTo(21f, 12f)
                    lineTo(12f, 21f)
                    lineTo(3f, 12f)
                }
                else -> {
                    moveTo(12f, 4f)
                    lineTo(20f, 19f)
                    lineTo(4f, 19f)
                }
            }
            close()
        }.build()
}
