/*
 * Adapts a media preview state into a one-argument callback that passes each item it receives,
 * with that state, to groupFeedSetMediaPreview.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class GroupFeedMediaPreviewSetter(private val mediaPreview: MutableState<JSONObject?>): (JSONObject) -> Unit {
    override fun invoke(itemLocal: JSONObject) = groupFeedSetMediaPreview(mediaPreview, itemLocal)
}
