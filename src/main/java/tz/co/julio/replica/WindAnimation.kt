package tz.co.julio.replica

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

// Springs the wind back to still. Respects reduced motion by snapping straight to still.
internal suspend fun animateWind(wind: Animatable<Float, AnimationVector1D>) {
    // With motion turned off, the wind jumps straight to still and no spring runs.
    if (!DeviceComfort.motionEnabled()) {
        wind.snapTo(0f)
        return
    }
    // A damping ratio below 1 lets the wind overshoot still slightly before it settles.
    wind.animateTo(0f, spring(dampingRatio = 0.85f, stiffness = 380f))
}
