/*
 * Turns horizontal drags on a composable into left or right swipe actions with a visual offset
 * that settles back to rest. swipeDirection classifies a released distance against a threshold,
 * and chatSwipe follows the finger in live state, then on release moves that offset into an
 * Animatable that returns it to zero while calling right or left. onTravel receives each offset
 * with a flag saying whether the gesture committed. The settling flag blocks new drags until the
 * settle's finally block clears it.
 */
package tz.co.julio.replica

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * A threshold that is not positive, a non-finite value or too short a distance gives 0; with
 * threshold 64, a distance of -70 gives -1 and exactly 64 gives 1.
 */
fun swipeDirection(distance: Float, threshold: Float): Int = when {
    threshold <= 0 || !threshold.isFinite() || !distance.isFinite() || abs(distance) < threshold -> 0
    distance > 0 -> 1
    else -> -1
}

@Composable
fun Modifier.chatSwipe(
    enabled: Boolean = true,
    motion: String = "spring",
    settleBeforeAction: Boolean = false,
    onTravel: (Float, Boolean) -> Unit = { _, _ -> },
    right: () -> Unit,
    left: () -> Unit,
): Modifier {
    val density = LocalDensity.current
    // Horizontal distance a drag must cover to count as a swipe.
    val commit = with(density) { 64.dp.toPx() }
    // The live drag offset and the settle animation are kept apart and
    // summed in the layer's translation.
    val animated = remember { Animatable(0f) }
    // Accumulated drag in pixels, clamped to 1.6 times commit, so at density 1 it stays within
    // ±102.4.
    val live = remember { mutableFloatStateOf(0f) }
    val scope = rememberCoroutineScope()
    // Keeps the lambdas current for the pointerInput coroutine, which restarts only when enabled,
    // motion or commit changes.
    val onRight by rememberUpdatedState(right)
    val onLeft by rememberUpdatedState(left)
    val onProgress by rememberUpdatedState(onTravel)
    val settling = remember { mutableStateOf(false) }
    val offset = graphicsLayer { translationX = live.floatValue + animated.value }
    return offset.pointerInput(enabled, motion, commit) {
        // When disabled, no drags are read, but the layer still applies any settle in progress.
        if (!enabled) return@pointerInput
        detectHorizontalDragGestures(
            onDragStart = { live.floatValue = 0f },
            onDragEnd = {
                val direction = swipeDirection(live.floatValue, commit)
                val released = live.floatValue
                live.floatValue = 0f
                // A drag ending while a settle is still running launches nothing.
                if (settling.value) return@detectHorizontalDragGestures
                scope.launch {
                    settling.value = true
                    try {
                        // In reduced mode, every animation becomes an immediate snap.
                        val reduce = motion == "off" || !DeviceComfort.motionEnabled()
                        // The released offset moves into animated as live resets to zero, so the
                        // summed translation does not jump.
                        animated.snapTo(released)
                        onProgress(released, direction != 0)
                        if (direction != 0 && settleBeforeAction && !reduce) {
                            // Holds at the release position before the action, only for a
                            // committed swipe with motion allowed.
                            delay(200)
                        }
                        if (direction > 0) {
                            onRight()
                        } else if (direction < 0) {
                            onLeft()
                        }
                        if (reduce) {
                            animated.snapTo(0f)
                        } else {
                            // "glide" uses a fixed 160 ms tween; any other value uses a spring.
                            val spec = if (motion == "glide") {
                                tween<Float>(durationMillis = 160)
                            } else {
                                spring<Float>(stiffness = 650f)
                            }
                            animated.animateTo(0f, spec) {
                                onProgress(value, direction != 0)
                            }
                        }
                    } finally {
                        // Runs even if the coroutine is cancelled or an action throws, so
                        // observers see rest and drags work again.
                        onProgress(0f, false)
                        settling.value = false
                    }
                }
            },
            onDragCancel = { live.floatValue = 0f; onProgress(0f, false) },
            onHorizontalDrag = { change, amount ->
                change.consume()
                if (settling.value) return@detectHorizontalDragGestures
                live.floatValue = (live.floatValue + amount).coerceIn(-commit * 1.6f, commit * 1.6f)
                onProgress(live.floatValue, false)
            },
        )
    }
}
