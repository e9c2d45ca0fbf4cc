/*
 * Turns pinch and drag gestures into zoom and pan state for a photo review screen. Each gesture
 * event is ignored while busy is set or before the viewport has a width. Otherwise the zoom is
 * multiplied by the gesture factor, and the moved pan is passed through reviewFrame with the new
 * zoom.
 */
package tz.co.julio.replica.media

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

internal class PhotoReviewGestureHandler(
    private val photo: Bitmap,
    private val busy: MutableState<Boolean>,
    private val viewport: MutableState<IntSize>,
    private val zoom: MutableFloatState,
    private val pan: MutableState<Offset>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTransformGestures(false, ::applyGesture)
    }

    private fun applyGesture(
        center: Offset,
        move: Offset,
        zoomFactor: Float,
        rotate: Float,
    ) {
        if (busy.value) {
            return
        }
        val current = viewport.value
        if (current.width <= 0) {
            return
        }
        // Zoom stays between 1 and 4; a zoom of 3 with a factor of 1.5 gives 4.5, which is held at
        // 4.
        zoom.floatValue = zoomFactor.times(zoom.floatValue).coerceIn(1f, 4f)
        pan.value = reviewFrame(
            photo.width,
            photo.height,
            current.width,
            current.height,
            zoom.floatValue,
            pan.value + move,
        ).run { Offset(x, y) }
    }
}
