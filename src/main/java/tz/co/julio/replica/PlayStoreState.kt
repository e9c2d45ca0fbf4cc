/*
 * Immutable store status made of flags, offers and an optional message, defaulting to disabled and
 * empty.
 */
package tz.co.julio.replica

data class PlayStoreState(
    val enabled: Boolean = false,
    val ready: Boolean = false,
    val busy: Boolean = false,
    val offers: List<PlayOffer> = emptyList(),
    val message: String? = null,
)
