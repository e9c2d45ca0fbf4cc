package tz.co.julio.replica

/**
 * A null deadline never counts as elapsed when the row disappears.
 */
data class FadePresence(
    val id: Int,
    val expired: Boolean,
    val deadline: Long?,
)
