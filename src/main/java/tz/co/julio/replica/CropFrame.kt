/*
 * Holds a crop's scale and offset, and bounds how far a scaled image may pan.
 */
package tz.co.julio.replica

data class CropFrame(val scale: Float, val x: Float, val y: Float)

/**
 * Half the overflow, never negative: a size of 1200 in a viewport of 1000 gives 100, and 800 in
 * 1000 gives 0.
 */
internal fun cropPanLimit(scaledSize: Float, viewport: Float): Float =
    ((scaledSize - viewport) / 2f).coerceAtLeast(0f)
