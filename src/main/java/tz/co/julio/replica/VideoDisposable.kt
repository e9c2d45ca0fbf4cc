/*
 * Cleans up a Compose video effect: dispose detaches the lifecycle observer, releases the
 * ExoPlayer and passes the source URI to RetainedFiles.release. The URI is read at dispose time,
 * so the latest value is released.
 */
package tz.co.julio.replica

import android.net.Uri
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

private class VideoDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val player: ExoPlayer,
    private val model: InboxModel,
    private val source: MutableState<Uri?>
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        player.release()
        RetainedFiles.release(model.app, source.value)
    }
}
