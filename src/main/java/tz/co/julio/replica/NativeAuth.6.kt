/*
 * Shows a welcome pill, a rounded row with a purple-to-teal gradient that holds an animated
 * sticker and the welcome string, which fades and expands in 100 ms after it enters composition.
 * The sticker drives an Animatable from 0 to 1 once. An extension modifier maps that progress
 * value to scale and rotation in a graphics layer.
 */
package tz.co.julio.replica

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.math.sin

@Composable
private fun AuthWelcome() {
    // Starting false gives AnimatedVisibility a false-to-true change to animate; starting true
    // would show the row at once with no enter transition.
    var visible by remember { mutableStateOf(false) }
    // Keyed on Unit, the delay and reveal run once per entry into composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        kotlinx.coroutines.delay(100L)
        visible = true
    }
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn() + expandVertically()
    ) {
        Row(
            verticalAlignment     = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier
                .clip(RoundedCornerShape(24.dp))
                .background(
                    Brush.horizontalGradient(
                        listOf(BrandPurple, BrandTeal)
                    )
                )
                .padding(horizontal = 14.dp, vertical = 8.dp)
        ) {
            AuthWelcomeSticker()
            Text(
                text = stringResource(R.string.auth_welcome),
                color = Color.White,
                style = MaterialTheme.typography.titleMedium.copy(
                    fontFamily = FontFamily.Default,
                    fontWeight = FontWeight.Bold
                )
            )
        }
    }
}

/** Sticker artwork that wobbles and scales in once when first shown. */
@Composable
internal fun AuthWelcomeSticker() {
    // remember keeps one Animatable across recompositions, so reading its value does not restart
    // the animation from 0.
    val progress = remember { androidx.compose.animation.core.Animatable(0f) }
    LaunchedEffect(Unit) {
        // With system animations turned off, snapTo jumps straight to 1, so the sticker rests at
        // full scale with zero rotation.
        if (android.animation.ValueAnimator.areAnimatorsEnabled()) {
            progress.animateTo(1f, tween(1000))
        } else {
            progress.snapTo(1f)
        }
    }
    StickerArtwork(
        "art-orbit",
        48,
        Modifier.clip(RoundedCornerShape(12.dp)).graphicsLayerForWelcome(progress.value)
    )
}

// Scales from 0.85 up to 1 while a damped sine wobble settles to no rotation.
private fun Modifier.graphicsLayerForWelcome(progress: Float): Modifier {
    return this.then(
        Modifier.graphicsLayer {
            // For example, progress 0.5 gives scale 0.925.
            val scale = 0.85f + 0.15f * progress
            scaleX = scale
            scaleY = scale
            // At progress 0.25 this is 1 × 0.75 × 15 = 11.25 degrees, and at 0.75 it is -1 × 0.25
            // × 15 = -3.75. At 0.5 and 1 the sine is about 0, so the wobble is about 0 degrees.
            rotationZ = sin(progress * Math.PI * 2).toFloat() * (1f - progress) * 15f
        }
    )
}
