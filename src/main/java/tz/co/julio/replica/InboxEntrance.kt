/*
 * Shows a brief pill holding an icon and the inbox name near the top of the screen. One Animatable
 * progress value drives its fade, slide and icon spin together. A LaunchedEffect runs the 480 ms
 * animation and toggles `playing`, which decides whether anything is composed at all.
 */
package tz.co.julio.replica

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

// ---- The inbox entrance toy -------------------------------------------------
//
// A short pop above the inbox that plays when it becomes visible, gated by the
// Comfort settings (the toy switch and the global motion switch). State is
// keyed on `owner`, so a new owner restarts the animation from scratch.
@Composable
fun InboxEntrance(visible: Boolean, owner: Int) {
    val on = DeviceComfort.inboxEntrance && DeviceComfort.motionEnabled()
    // Starting at 1 means no partial frame exists before the effect first snaps it to 0.
    val scale = remember(owner) { Animatable(1f) }  // settled
    var playing by remember(owner) { mutableStateOf(false) }

    // Any change of owner, visibility or the comfort switch cancels a running animation and starts
    // this block again.
    LaunchedEffect(owner, visible, on) {
        // Resetting here also clears the flag left true when a previous run was cancelled before
        // its last line.
        playing = false
        if (!visible || !on) return@LaunchedEffect
        playing = true
        // Each run restarts from 0, so a repeat replays the whole pop rather than resuming midway.
        scale.snapTo(0f)
        scale.animateTo(1f, tween(480))
        playing = false
    }

    if (!playing) return
    Box(
        Modifier.fillMaxWidth().padding(top = 12.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        val shape = RoundedCornerShape(24.dp)
        Surface(
            modifier = Modifier.graphicsLayer {
                // Fade in over the first 35% of the run, then fade out while sliding into place.
                val p = scale.value
                // Alpha is 1 at p = 0.35 and falls to 0 at p = 1. For example, p = 0.675 gives
                // 0.5.
                alpha = if (p < 0.35f) p / 0.35f else (1f - p) / 0.65f
                // The pill starts 12 dp above its resting place at p = 0 and sits at 0 offset by p
                // = 1.
                translationY = (1f - p) * (-12).dp.toPx()
            },
            shape = shape,
            color = MaterialTheme.colorScheme.surface.copy(alpha = 0.95f),
            shadowElevation = 6.dp,
        ) {
            Row(
                Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    PhIcons.Default.AutoAwesome, null, modifier = Modifier.size(20.dp).graphicsLayer {
                        // The icon turns from -65 degrees at p = 0 to upright at p = 1, passing
                        // -32.5 at p = 0.5.
                        rotationZ = (1f - scale.value) * -65f
                    }, tint = MaterialTheme.colorScheme.primary
                )
                Text(
                    if (DeviceComfort.inboxName == "Inbox") copyText("Inbox") else DeviceComfort.inboxName,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }
    }
}
