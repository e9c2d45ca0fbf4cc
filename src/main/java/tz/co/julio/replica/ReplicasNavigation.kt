/*
 * Renders a three-tab inbox switcher and a wrapper that eases a conversation's content into view.
 * The tab bar keeps no selection state of its own: it compares each tab key with `selected` and
 * reports taps through `choose`, so the caller must pass the chosen key back in. The entrance
 * wrapper restarts its animation for each new conversation id. It skips the animation when
 * `DeviceComfort.motionEnabled()` returns false.
 */
package tz.co.julio.replica

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Badge
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
fun ReplicaInboxNavigation(selected: String, newFeed: Int, choose: (String) -> Unit) {
    Surface(Modifier.padding(horizontal = 16.dp, vertical = 8.dp).fillMaxWidth(), RoundedCornerShape(22.dp), MaterialTheme.colorScheme.surfaceContainerLow) {
        Row(Modifier.padding(5.dp), horizontalArrangement = Arrangement.spacedBy(5.dp)) {
        ("chats" to "Chats").let { listOf(it, "feed" to "Feed") + listOf("sms" to "SMS") }.forEach { (key, label) ->
            val isSelected = selected == key
            // Each tab gets weight 1f, so the three tabs share the row width equally. Remembering
            // the click lambda by `choose` and `key` keeps the same instance across
            // recompositions.
            Surface(
                onClick = remember(choose, key) { { choose(key) } },
                modifier = Modifier.weight(1f).semantics { this.selected = isSelected; role = Role.Tab },
                shape = RoundedCornerShape(18.dp), color = if (isSelected) MaterialTheme.colorScheme.surface else Color.Transparent,
                shadowElevation = if (isSelected) 2.dp else 0.dp
            ) { Row(Modifier.padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally)) {
                // Any key other than "feed" or "sms" gets the chat icon; the filled variant marks
                // the selected tab.
                val icon = when (key) { "feed" -> if (isSelected) PhIcons.fill.stack else PhIcons.regular.stack; "sms" -> if (isSelected) PhIcons.fill.sms else PhIcons.regular.sms; else -> if (isSelected) PhIcons.fill.chatCircle else PhIcons.regular.chatCircle }
                Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(19.dp), tint = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)
                // Only the "Chats" label is shown unchanged; the other labels go through
                // `copyText`.
                Text(if (label == "Chats") label else copyText(label), style = MaterialTheme.typography.labelLarge)
                // The badge shows only on the feed tab, and only while `newFeed` is positive; zero
                // or a negative count hides it.
                if (key == "feed" && newFeed > 0) Badge { Text(updateBadge(newFeed)) }
            } }
        }
    } }
}

@Composable
fun ConversationEnter(id: String, content: @Composable () -> Unit) {
    // Keying on `id` gives each conversation a fresh Animatable, starting at 1f so content is
    // fully in place before the effect runs.
    val entrance = remember(id) { Animatable(1f) }
    val reducedMotion = DeviceComfort.reducedMotion
    // Using `reducedMotion` as a key reruns the effect when that setting changes.
    LaunchedEffect(id, reducedMotion) {
        if (DeviceComfort.motionEnabled()) {
            entrance.snapTo(0f)
        } else {
            entrance.snapTo(1f)
            return@LaunchedEffect
        }
        entrance.animateTo(1f, tween(180))
    }
    // The layer reads `entrance.value` inside the layer block, so animation frames update the
    // layer without recomposing `content`. At 0 the content has alpha 0.85 and sits 14dp right (14
    // × density px), at 0.5 alpha 0.925 and 7dp, and at 1 alpha 1 with no offset.
    val layerBlock: GraphicsLayerScope.() -> Unit = remember(entrance) { { alpha = 0.85f + entrance.value * 0.15f; translationX = (1f - entrance.value) * 14 * density } }
    Box(Modifier.fillMaxSize().graphicsLayer(block = layerBlock), contentAlignment = Alignment.TopStart) { content() }
}
