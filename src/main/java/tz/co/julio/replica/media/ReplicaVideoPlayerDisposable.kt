/*
 * Removes the listener from the player when the Compose effect that added it is disposed.
 */
package tz.co.julio.replica.media

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player

class ReplicaVideoPlayerDisposable(
    private val player: Player,
    private val listener: ReplicaVideoPlayerListener,
) : DisposableEffectResult {
    override fun dispose() = player.removeListener(listener)
}
