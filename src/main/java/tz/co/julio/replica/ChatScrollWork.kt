package tz.co.julio.replica

import kotlinx.coroutines.Job

/** Holds the running scroll animation. */
internal class ChatScrollWork {
    /**
     * Cancelling this Job stops the animation coroutine.
     */
    var animation: Job? = null
}
