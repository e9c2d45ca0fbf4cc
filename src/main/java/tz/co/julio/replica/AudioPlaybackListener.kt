/*
 * Keeps Compose state in step with an ExoPlayer. After each batch of player events, the listener
 * re-reads playing, position, length and buffering through a shared helper. A playback error
 * raises a flag and clears playing.
 */
package tz.co.julio.replica

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import kotlin.math.max

// An unknown position or length (negative) reads as 0.
internal fun updatePlaybackState(
    player: androidx.media3.exoplayer.ExoPlayer,
    playing: androidx.compose.runtime.MutableState<Boolean>,
    position: androidx.compose.runtime.MutableLongState,
    duration: androidx.compose.runtime.MutableLongState,
    buffering: androidx.compose.runtime.MutableState<Boolean>,
) {
    playing.value = player.isPlaying
    position.longValue = max(player.currentPosition, 0L)
    duration.longValue = max(player.duration, 0L)
    // Only STATE_BUFFERING counts; ready, idle and ended all leave it false.
    buffering.value = player.playbackState == Player.STATE_BUFFERING
}

// Listens for player events and errors and copies them into the composable's state holders.
class AudioPlaybackListener(
    private val exoPlayer: androidx.media3.exoplayer.ExoPlayer,
    private val playingState: androidx.compose.runtime.MutableState<Boolean>,
    private val positionState: androidx.compose.runtime.MutableLongState,
    private val durationState: androidx.compose.runtime.MutableLongState,
    private val bufferingState: androidx.compose.runtime.MutableState<Boolean>,
    private val errorState: androidx.compose.runtime.MutableState<Boolean>,
) : Player.Listener {
    override fun onEvents(player: Player, events: Player.Events) {
        // The whole snapshot is rewritten on every callback, whichever events were in the batch.
        updatePlaybackState(exoPlayer, playingState, positionState, durationState, bufferingState)
    }
    override fun onPlayerError(error: PlaybackException) {
        // Position, length and buffering keep their last values, and nothing here clears the error
        // flag.
        errorState.value = true; playingState.value = false
    }
}
