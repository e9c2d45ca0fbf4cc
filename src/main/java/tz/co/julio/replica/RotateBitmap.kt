/*
 * Rotates the whole bitmap by the given degrees with filtering, letting createBitmap size the
 * result to the rotated bounds.
 */
package tz.co.julio.replica

import android.graphics.Bitmap
import android.graphics.Matrix

internal fun rotateBitmap(source: Bitmap, degrees: Float): Bitmap {
    val matrix = Matrix().apply { postRotate(degrees) }
    return Bitmap.createBitmap(
        source,
        0,
        0,
        source.width,
        source.height,
        matrix,
        true
    )
}
