/*
 * Holds one alert's text, flags, id and expiry deadline.
 */
package tz.co.julio.replica

data class MiniAlert(
    val id: Long,
    val text: String,
    val error: Boolean = false,
    val persistent: Boolean = false,
    val connection: Boolean = false,
    val expires: Long = 0L,
)
