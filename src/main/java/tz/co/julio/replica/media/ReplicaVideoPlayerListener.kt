/*
 * Copies a media3 player's state into Compose state, and buffering is true only in
 * STATE_BUFFERING.
 */
package tz.co.julio.replica.media

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

class ReplicaVideoPlayerListener(
    private val playing: MutableState<Boolean>,
    private val visible: MutableState<Boolean>,
    private val buffering: MutableState<Boolean>,
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        playing.value = isPlaying
        // Pausing or stopping always sets visible to true; this listener never sets it back to
        // false.
        if (!isPlaying) visible.value = true
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        buffering.value = playbackState == Player.STATE_BUFFERING
    }
}
