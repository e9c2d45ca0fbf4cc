/*
 * Holds a scale with x and y values as one immutable value.
 */
package tz.co.julio.replica.media

data class ReviewFrame(
    val scale: Float,
    val x: Float,
    val y: Float,
)
