/*
 * Pairs a theme id, possibly null, with optional photo bytes.
 */
package tz.co.julio.replica

data class ChatThemeChoice(
    val theme: String?,
    val photo: ByteArray? = null,
)
