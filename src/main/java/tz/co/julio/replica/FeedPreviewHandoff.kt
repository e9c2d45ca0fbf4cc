/*
 * Decides once per overscroll gesture when to hand off to a ready preview. Negative availableY
 * adds up while the feed cannot scroll forward, and crossing threshold returns true once. For
 * example, a threshold of 0 is raised to 1.
 */
package tz.co.julio.replica

class FeedPreviewHandoff {
    private var distance = 0f
    private var switching = false

    fun offer(previewReady: Boolean, canScrollForward: Boolean, userInput: Boolean, availableY: Float, threshold: Float): Boolean {
        if (!previewReady || canScrollForward || !userInput) {
            distance = 0f
            switching = false
            return false
        }
        // This resets distance but keeps switching, so no second true comes until a reset.
        if (availableY >= 0f) {
            distance = 0f
            return false
        }
        distance -= availableY
        if (!switching && distance >= threshold.coerceAtLeast(1f)) {
            switching = true
            return true
        }
        return false
    }
}
