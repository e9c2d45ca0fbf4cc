/*
 * Draws the cropped view into a white 768-pixel square and writes it as a quality-90 JPEG; the
 * square is recycled even when writing fails.
 */
package tz.co.julio.replica

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import androidx.compose.ui.geometry.Offset
import java.io.File
import java.io.FileOutputStream

internal fun saveCroppedImage(
    bitmap: Bitmap,
    zoom: Float,
    pan: Offset,
    side: Float,
    file: File
) {
    val output = Bitmap.createBitmap(768, 768, Bitmap.Config.ARGB_8888)
    try {
        val canvas = Canvas(output)
        canvas.drawColor(0xFFFFFFFF.toInt())
        // Pan is rescaled from a crop side of side units to 768 pixels: with side 384, a pan of 10
        // becomes 20.
        val matrix = cropMatrix(
            bitmap,
            768f,
            zoom,
            pan * (768f / side)
        )
        canvas.drawBitmap(
            bitmap,
            matrix,
            Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        )
        FileOutputStream(file).use { stream ->
            check(output.compress(Bitmap.CompressFormat.JPEG, 90, stream))
        }
    } finally {
        output.recycle()
    }
}
