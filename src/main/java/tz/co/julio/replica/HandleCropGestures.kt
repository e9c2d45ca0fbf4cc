/*
 * Feeds pinch and drag gestures into shared crop state, skipping them while the dialog is closed
 * or a save is running; the pan stored back is cropFrame's x and y, not the raw sum.
 */
package tz.co.julio.replica

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.handleCropGestures(
    bitmap: Bitmap,
    open: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    zoomState: MutableFloatState,
    sideState: MutableFloatState,
    panState: MutableState<Offset>
) {
    detectTransformGestures { _, pan, gestureZoom, _ ->
        if (!open.value || saving.value) return@detectTransformGestures
        // Zoom multiplies per event and is then clamped: 2 × 1.5 gives 3, while 3 × 2 is held at
        // 4.
        zoomState.floatValue = (zoomState.floatValue * gestureZoom).coerceIn(1f, 4f)
        val frame = cropFrame(
            bitmap.width,
            bitmap.height,
            sideState.floatValue,
            zoomState.floatValue,
            panState.value.x + pan.x,
            panState.value.y + pan.y
        )
        panState.value = Offset(frame.x, frame.y)
    }
}
