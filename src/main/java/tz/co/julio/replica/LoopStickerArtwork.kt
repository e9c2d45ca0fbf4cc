/*
 * Shows a sticker's SVG through Coil and, while the screen is at least STARTED and
 * DeviceComfort.motionEnabled() is true, runs a repeating phase from 0 to 1. The graphics layer
 * turns that phase into a gentle bob, tilt and squash.
 */
package tz.co.julio.replica

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil.compose.AsyncImage
import kotlin.math.sin

@Composable
fun LoopStickerArtwork(sticker: LoopSticker, size: Int, modifier: Modifier = Modifier) {
    // Animate only while the screen is visible and motion is allowed.
    val active = LocalLifecycleOwner.current.lifecycle.currentStateFlow.collectAsState().value
        .isAtLeast(Lifecycle.State.STARTED) && DeviceComfort.motionEnabled()
    val animate = if (active) {
        // The period depends on index mod 5. Index 7 gives 2,200 + 2 × 240 = 2,680 ms, so stickers
        // cycle at different speeds.
        rememberInfiniteTransition("Sticker idle").animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(2_200 + sticker.index % 5 * 240, easing = LinearEasing)),
            label = "Sticker float"
        ).value
    } else {
        // A phase of 0 gives a sine of 0, so every transform below rests at no offset, no tilt and
        // scale 1.
        0f
    }
    AsyncImage(
        loopStickerAsset(sticker.id),
        contentDescription = sticker.name,
        contentScale = ContentScale.Fit,
        modifier = modifier
            .size(size.dp)
            .graphicsLayer {
                // One full sine cycle per period. A phase of 0.25 gives a wave of 1, and a phase
                // of 0.75 gives -1.
                val wave = sin(animate * Math.PI * 2).toFloat()
                // The offset is 3.5% of size in dp, turned into pixels by density. Size 64 at a
                // wave of 1 lifts 2.24 dp.
                translationY = wave * size * 0.035f * density
                // Every third index (0, 3, 6, …) tilts ±4°; the rest tilt ±2°.
                rotationZ = wave * if (sticker.index % 3 == 0) 4f else 2f
                scaleX = 1f + wave * 0.025f
                // Height shrinks as width grows, so the sticker squashes instead of just growing.
                scaleY = 1f - wave * 0.015f
            }
    )
}
