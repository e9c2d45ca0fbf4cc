/*
 * Ties an audio player's listener and a lifecycle observer to a Compose effect, so that both are
 * detached together when the effect leaves composition.
 */
package tz.co.julio.replica

import androidx.compose.runtime.DisposableEffectResult

// Removes the player listener and the lifecycle observer on dispose.
class AudioPlaybackDisposable(
    private val exoPlayer: androidx.media3.exoplayer.ExoPlayer,
    private val listener: AudioPlaybackListener,
    private val lifecycleOwner: androidx.lifecycle.LifecycleOwner,
    private val observer: androidx.lifecycle.LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.removeListener(listener)
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
