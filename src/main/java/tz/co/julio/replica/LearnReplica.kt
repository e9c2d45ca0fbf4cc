/*
 * Steps shared Compose state through a list of labels, suspending until the whole sequence has
 * played.
 */
package tz.co.julio.replica

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Highlights each label in turn with a pulse, then marks playback as finished.
private suspend fun animateLabels(
    labels: List<String>,
    pulse: Animatable<Float, AnimationVector1D>,
    active: androidx.compose.runtime.MutableIntState,
    playing: androidx.compose.runtime.MutableState<Boolean>
) {
    for (index in labels.indices) {
        active.intValue = index
        pulse.snapTo(0.82f)
        pulse.animateTo(1f, tween(380))
        // animateTo suspends until it finishes, so each label stays active about 1280 ms: the 380
        // ms pulse plus this 900 ms hold.
        delay(900)
    }
    // With an empty list this runs at once and active is left unchanged.
    playing.value = false
}
