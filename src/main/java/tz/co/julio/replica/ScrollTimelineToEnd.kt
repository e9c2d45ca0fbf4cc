/*
 * Scrolls the list to index timeline.size, animating only when device motion is enabled.
 */
package tz.co.julio.replica

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollTimelineToEnd(
    list: LazyListState,
    timeline: List<ChatTimelineEntry>
) {
    if (DeviceComfort.motionEnabled()) {
        list.animateScrollToItem(timeline.size)
    } else {
        list.scrollToItem(timeline.size)
    }
}
