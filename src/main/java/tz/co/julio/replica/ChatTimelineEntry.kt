/*
 * Wraps a message or a poll as one keyed timeline item.
 */
package tz.co.julio.replica

import org.json.JSONObject

data class ChatTimelineEntry(
    val message: JSONObject? = null,
    val poll: JSONObject? = null,
) {
    /**
     * Poll keys are prefixed strings; with neither set, this throws.
     */
    val key: Any get() = poll?.let { "poll:${it.optInt("id")}" } ?: requireNotNull(message).optInt("id")

    val tail: Any get() = key
}
