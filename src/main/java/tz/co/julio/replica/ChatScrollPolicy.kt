/*
 * Turns each look at a message list's tail and size into one scroll action, remembering the
 * previous tail and count between calls. Until first positioned, and while still opening, any
 * change re-positions; afterwards a new tail is followed only when near the latest or sent by the
 * user, and never during a drag.
 */
package tz.co.julio.replica

class ChatScrollPolicy {
    private var positioned = false
    private var previousCount = 0
    private var previousTail: Any? = null
    private var opening = true

    fun observe(
        tail: Any?,
        count: Int,
        loading: Boolean,
        nearLatest: Boolean,
        mine: Boolean,
        savedOnly: Boolean = false,
        dragging: Boolean = false,
    ): ChatScrollAction {
        if (savedOnly) {
            return ChatScrollAction.NONE
        }
        // An empty list forgets the tail so the next content is positioned again.
        if (tail == null || count == 0) {
            positioned = false
            previousTail = null
            previousCount = 0
            return ChatScrollAction.NONE
        }

        // Finger scrolling ends the opening phase.
        if (dragging && positioned) {
            opening = false
        }

        // Example: tail A with 50 items, then tail B with 50, counts as a replacement.
        val replacedWithoutGrowing = tail != previousTail && count <= previousCount
        val action = when {
            !positioned ||
                (opening && (replacedWithoutGrowing || count != previousCount)) ->
                ChatScrollAction.POSITION
            tail != previousTail && !dragging &&
                (nearLatest || mine) ->
                ChatScrollAction.FOLLOW
            else -> ChatScrollAction.NONE
        }
        positioned = true
        previousTail = tail
        previousCount = count
        if (!loading) {
            opening = false
        }
        return action
    }
}
