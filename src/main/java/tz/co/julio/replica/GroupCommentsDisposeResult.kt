package tz.co.julio.replica

import androidx.compose.runtime.DisposableEffectResult

// Releases the glass overlay taken by a non-embedded comments screen.
class GroupCommentsDisposeResult(
    private val embedded: Boolean,
    private val model: InboxModel,
) : DisposableEffectResult {
    override fun dispose() {
        // Clamped at zero, so with a count of 0 an extra dispose leaves it at 0, not -1.
        if (!embedded) model.glassOverlays = (model.glassOverlays - 1).coerceAtLeast(0)
    }
}
