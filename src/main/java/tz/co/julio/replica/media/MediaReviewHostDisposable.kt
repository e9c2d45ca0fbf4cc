/*
 * When its effect leaves composition, marks the review queue unavailable and then cancels it.
 */
package tz.co.julio.replica.media

import androidx.compose.runtime.DisposableEffectResult

internal class MediaReviewHostDisposable(
    private val queue: MediaReviewQueue,
) : DisposableEffectResult {
    override fun dispose() {
        queue.available = false
        queue.cancel()
    }
}
