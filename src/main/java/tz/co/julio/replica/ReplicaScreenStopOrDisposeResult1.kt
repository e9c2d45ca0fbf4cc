/*
 * Stop-or-dispose result for a lifecycle start/stop effect; its stop or dispose step only reads
 * the scope as a LifecycleOwner.
 */
package tz.co.julio.replica

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult

private class ReplicaScreenStopOrDisposeResult1(
    private val scope: LifecycleStartStopEffectScope,
) : LifecycleStopOrDisposeEffectResult {
    override fun runStopOrDisposeEffect() {
        val owner = scope as LifecycleOwner
    }
}
