/*
 * Immutable preset pairing a title and description with a duration in seconds.
 */
package tz.co.julio.replica

data class FadeCollectionPreset(
    val title: String,
    val seconds: Int,
    val description: String,
)
