/*
 * Returns a bitmap of the whole source rotated by the given degrees, with filtering on.
 */
package tz.co.julio.replica.media

import android.graphics.Bitmap
import android.graphics.Matrix

internal fun rotatePhoto(
    source: Bitmap,
    degrees: Float,
): Bitmap {
    val w = source.width
    val h = source.height
    val matrix = Matrix().apply { postRotate(degrees) }
    return Bitmap.createBitmap(source, 0, 0, w, h, matrix, true)
}
