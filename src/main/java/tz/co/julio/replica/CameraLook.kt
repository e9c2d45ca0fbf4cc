/*
 * Turns a named camera look's saturation, contrast, brightness and red/blue offsets into an
 * Android ColorMatrix.
 */
package tz.co.julio.replica

import android.graphics.ColorMatrix

internal data class CameraLook(
    val id: String,
    val label: String,
    val saturation: Float = 1f,
    val contrast: Float = 1f,
    val brightness: Float = 0f,
    val red: Float = 0f,
    val blue: Float = 0f,
) {
    fun matrix(): ColorMatrix =
        ColorMatrix().apply {
            setSaturation(saturation)
            // Runs after the saturation step and scales each RGB channel by contrast, then adds
            // brightness. Red shifts only R and blue only B: with contrast 1.1, brightness -3 and
            // red 15, an R of 100 becomes 122.
            postConcat(
                ColorMatrix(
                    floatArrayOf(
                        contrast, 0f, 0f, 0f, brightness + red,
                        0f, contrast, 0f, 0f, brightness,
                        0f, 0f, contrast, 0f, brightness + blue,
                        0f, 0f, 0f, 1f, 0f,
                    ),
                ),
            )
        }
}
