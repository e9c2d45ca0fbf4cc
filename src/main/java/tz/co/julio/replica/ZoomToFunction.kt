/*
 * Wraps zoomTo as a one-argument function object holding the zoom, bitmap, side and pan states, so
 * callers pass only the target zoom value.
 */
package tz.co.julio.replica

import android.graphics.Bitmap
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

private class ZoomToFunction(
    private val zoomState: MutableFloatState,
    private val bitmapState: MutableState<Bitmap?>,
    private val sideState: MutableFloatState,
    private val panState: MutableState<Offset>
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        zoomTo(zoomState, bitmapState, sideState, panState, value)
    }
}
