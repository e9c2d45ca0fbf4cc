/*
 * Compose disposal result that removes the lifecycle observer before releasing the player, so no
 * lifecycle callback runs between the two steps.
 */
package tz.co.julio.replica.media

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer

internal class ReviewPlayerDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val player: ExoPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        player.release()
    }
}
