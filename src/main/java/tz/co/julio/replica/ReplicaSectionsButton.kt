/*
 * Draws a 48dp button that toggles the Chats, Feed and SMS sections. It shrinks while pressed and
 * tilts its stack icon while expanded. When DeviceComfort reports motion disabled, both values
 * snap to rest instead of springing, so no shrink or tilt shows. One interaction source feeds both
 * the button and the press-state reader.
 */
package tz.co.julio.replica

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

@Composable
fun ReplicaSectionsButton(expanded: Boolean, toggle: () -> Unit) {
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    val motion = DeviceComfort.motionEnabled()
    // Shrinks to 92% while pressed, with a stiffer spring than the tilt so the press responds
    // quickly.
    val scale by animateFloatAsState(
        targetValue = if (pressed && motion) .92f else 1f,
        animationSpec = if (motion) spring(0.65f, 650f) else snap(),
        label = "sections press",
    )
    // Rotates the icon 12 degrees counter-clockwise while expanded.
    val tilt by animateFloatAsState(
        targetValue = if (expanded && motion) -12f else 0f,
        animationSpec = if (motion) spring(0.65f, 400f) else snap(),
        label = "sections tilt",
    )
    SmallFloatingActionButton(
        onClick = toggle,
        modifier = Modifier
            .size(48.dp)
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            },
        containerColor = if (expanded) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceContainerHigh,
        contentColor = MaterialTheme.colorScheme.primary,
        interactionSource = source,
    ) {
        Icon(
            (if (expanded) PhIcons.fill else PhIcons.regular).stack,
            contentDescription = copyText(if (expanded) "Hide Chats, Feed and SMS" else "Show Chats, Feed and SMS"),
            modifier = Modifier.graphicsLayer { rotationZ = tilt },
        )
    }
}
