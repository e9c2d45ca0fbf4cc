/*
 * Disposable-effect result whose dispose step does nothing.
 */
package tz.co.julio.replica

import androidx.compose.runtime.DisposableEffectResult

private class ReplicaScreenDisposeResult69 : DisposableEffectResult {
    override fun dispose() {
    }
}
