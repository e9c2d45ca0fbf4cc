package tz.co.julio.replica

/**
 * Plain value holder; equal fields make two frames compare equal.
 */
data class CropFrame(val scale: Float, val x: Float, val y: Float)
