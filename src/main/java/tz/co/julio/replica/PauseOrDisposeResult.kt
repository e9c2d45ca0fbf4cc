package tz.co.julio.replica

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

internal class PauseOrDisposeResult(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    // Nothing has to be undone on pause or dispose.
    override fun runPauseOrOnDisposeEffect() {
    }
}
