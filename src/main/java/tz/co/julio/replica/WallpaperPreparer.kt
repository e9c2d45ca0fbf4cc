/*
 * Renders the zoomed and panned image into a 768-pixel-wide JPEG whose height follows the
 * viewport's aspect ratio. The bytes are saved to LocalWallpapers only when no progress callback
 * is given. The output bitmap is recycled on every path, including failures.
 */
package tz.co.julio.replica

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import java.io.ByteArrayOutputStream

internal fun prepareWallpaper(
    viewportSize: IntSize,
    bitmap: Bitmap,
    zoom: Float,
    pan: Offset,
    onProgress: ((ByteArray) -> Unit)?,
    model: InboxModel,
    sourceKey: String,
    ownerToken: Int,
    chatName: String?,
): ByteArray {
    val W = 768
    // For example, a 1080×2340 viewport gives 768*2340/1080 = 1664. A landscape viewport is raised
    // to 768, and very tall ones are capped at 2048.
    val H = (W.toFloat() * viewportSize.height / viewportSize.width.toFloat()).toInt()
        .coerceIn(768, 2048)
    val out = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
    try {
        val image = bitmap.width
        val srcH = bitmap.height
        // Pan is measured in viewport pixels, so it is rescaled to output pixels by W divided by
        // the viewport width. For example, a viewport 1080 wide gives a factor of about 0.711.
        val frame = wallpaperFrame(image, srcH, W.toFloat(), H.toFloat(), zoom, pan * (W.toFloat() / viewportSize.width))
        val scale = frame.scale
        val matrix = Matrix().apply {
            postScale(scale, scale)
            // Centers the scaled bitmap in the output, then shifts it by the frame offset.
            postTranslate(
                (W - bitmap.width * scale) / 2f + frame.x,
                (H - bitmap.height * scale) / 2f + frame.y,
            )
        }
        Canvas(out).apply {
            // White shows through wherever the image does not cover the output.
            drawColor(android.graphics.Color.WHITE)
            drawBitmap(bitmap, matrix, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        }
        val buffer = ByteArrayOutputStream()
        // check throws if encoding fails, and applyWallpaper turns that into an error message.
        check(out.compress(Bitmap.CompressFormat.JPEG, 88, buffer))
        val bytes = buffer.toByteArray()
        if (onProgress == null) {
            LocalWallpapers.save(model.app, sourceKey, ownerToken, chatName, bytes)
        }
        return bytes
    } finally {
        out.recycle()
    }
}
