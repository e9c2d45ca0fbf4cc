/*
 * Attaches a tone-shaping equalizer to an ExoPlayer's audio session while this composable is
 * shown. It rebuilds the equalizer whenever the player reports a new session id, and releases it
 * when the player or profile changes or the composable leaves.
 */
package tz.co.julio.replica

import android.media.audiofx.Equalizer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

@Composable
fun PlaybackTone(player: ExoPlayer?, profile: String) {
    // Both are keys, so a new player or profile disposes the old listener and equalizer and starts
    // over.
    DisposableEffect(player, profile) {
        var equalizer: Equalizer? = null

        fun configure(sessionId: Int) {
            equalizer?.release()
            // Only a positive session id with profile "clear" gets an equalizer. Any other case,
            // or a constructor failure caught by runCatching, leaves it null, and the previous one
            // is already released.
            equalizer = sessionId.takeIf { it > 0 && profile == "clear" }?.let { id ->
                runCatching {
                    Equalizer(0, id).apply {
                        val range = bandLevelRange
                        // Cut the lows, lift the mids and soften the highs, within the device's limits
                        for (band in 0 until numberOfBands.toInt()) {
                            val short = band.toShort()
                            // getCenterFreq reports milliHertz, so dividing by 1000 gives Hz; a 1
                            // kHz band becomes 1000 and gets the mid lift.
                            val center = getCenterFreq(short) / 1000
                            val target = when {
                                center < 250 -> -200
                                center in 800..4000 -> 150
                                center > 8000 -> -100
                                else -> 0
                            }
                            // Levels are millibels; clamping keeps each target inside
                            // bandLevelRange, so -200 on a device whose floor is -150 becomes
                            // -150.
                            setBandLevel(short, target.coerceIn(range[0].toInt(), range[1].toInt()).toShort())
                        }
                        enabled = true
                    }
                }.getOrNull()
            }
        }

        val listener = object : Player.Listener {
            override fun onAudioSessionIdChanged(audioSessionId: Int) = configure(audioSessionId)
        }
        player?.addListener(listener)
        // The listener only sees later changes, so the current session is configured once up
        // front.
        if (player != null) configure(player.audioSessionId)
        onDispose {
            player?.removeListener(listener)
            equalizer?.release()
        }
    }
}
