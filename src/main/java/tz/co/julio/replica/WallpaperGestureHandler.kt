/*
 * Turns pinch and drag gestures on the wallpaper preview into shared zoom and pan state. Input is
 * ignored while the wallpaper is being applied, or before layout has given the viewport a positive
 * width. Zoom is clamped first. The moved pan is then passed through wallpaperFrame with the new
 * zoom, and the frame's x and y become the stored pan.
 */
package tz.co.julio.replica

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

private class WallpaperGestureHandler(
    private val bitmap: Bitmap,
    private val busy: MutableState<Boolean>,
    private val viewport: MutableState<IntSize>,
    private val zoom: MutableFloatState,
    private val pan: MutableState<Offset>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke(): Unit =
        detectTransformGestures { _, move, factor, _ ->
            if (busy.value) return@detectTransformGestures

            val frameWidth = viewport.value.width
            val frameHeight = viewport.value.height
            if (frameWidth <= 0) return@detectTransformGestures

            // For example, zoom 3.5 with factor 1.5 gives 5.25, which is clamped to 4. A pinch
            // that would go below 1 stops at 1.
            zoom.floatValue = (zoom.floatValue * factor).coerceIn(1f, 4f)
            // The zoom is updated before this call, so the stored offset is worked out for the new
            // zoom.
            val initialFrame = wallpaperFrame(bitmap.width, bitmap.height, frameWidth.toFloat(), frameHeight.toFloat(), zoom.floatValue, pan.value + move)
            pan.value = Offset(initialFrame.x, initialFrame.y)
        }
}
