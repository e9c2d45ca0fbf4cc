/*
 * Frees the given player when its Compose effect is disposed; a null player is skipped.
 */
package tz.co.julio.replica

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

private class PlayerReleaseEffect(private val player: ExoPlayer?) : DisposableEffectResult {
    override fun dispose() {
        player?.release()
    }
}
