package tz.co.julio.replica

import androidx.compose.runtime.DisposableEffectResult

// Releases the draft player on dispose.
class VoiceDraftDisposable(
    private val exoPlayer: androidx.media3.exoplayer.ExoPlayer,
) : DisposableEffectResult {
    /**
     * Releases the player, so it cannot be used after dispose.
     */
    override fun dispose() {
        exoPlayer.release()
    }
}
