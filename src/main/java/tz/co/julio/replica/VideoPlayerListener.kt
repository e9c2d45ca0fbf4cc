/*
 * Sets the shared failed flag on any playback error, and on the first rendered frame reports the
 * media as ready to the model using the file's fade_message_id and id.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import org.json.JSONObject

private class VideoPlayerListener(
    private val model: InboxModel,
    private val file: JSONObject,
    private val failed: MutableState<Boolean>
) : Player.Listener {
    override fun onPlayerError(error: PlaybackException) {
        failed.value = true
    }

    override fun onRenderedFirstFrame() {
        model.fadeMediaReady(file.optInt("fade_message_id"), file.optString("id"))
    }
}
