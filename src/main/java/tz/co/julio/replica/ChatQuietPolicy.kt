/*
 * Decides whether a chat is muted, where INDEFINITE means no end, and whether syncing may run.
 */
package tz.co.julio.replica

object ChatQuietPolicy {
    const val INDEFINITE = -1L

    fun muted(until: Long, now: Long): Boolean =
        until == INDEFINITE || until > now

    fun maySynchronize(paused: Boolean, authenticated: Boolean, locked: Boolean): Boolean =
        !paused && authenticated && !locked
}
