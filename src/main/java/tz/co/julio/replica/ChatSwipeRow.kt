/*
 * Builds a swipeable chat row in Compose. A label lookup and an alpha function feed a composable
 * that stores the drag offset and completion flag reported by chatSwipe, then tints the background
 * and shows an icon and label for the action on the side being revealed. When a swipe completes
 * and motion is allowed, a spring-driven settle progress lifts, enlarges and fades that hint and
 * dims the content. The same two actions are also exposed as accessibility custom actions, so they
 * work without dragging.
 */
package tz.co.julio.replica

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.unit.dp
import kotlin.math.abs

/**
 * Any unrecognised key yields an empty string, which callers treat as "no action" through their
 * blank checks.
 */
internal fun swipeActionLabel(action: String): String =
    when (action) {
        "archive" -> "Archive"
        "delete" -> "Delete"
        "mute" -> "Mute"
        "hide" -> "Hide"
        else -> ""
    }

/**
 * Colour wash behind the row for a swipe affordance, growing with the drag
 * distance relative to the threshold and capped so it stays restrained.
 */
internal fun swipeRevealAlpha(
    enabled: Boolean,
    action: String,
    distance: Float,
    threshold: Float,
): Float {
    // A disabled row or an unknown action gets no wash at all.
    if (!enabled || swipeActionLabel(action).isBlank()) return 0f
    val horizontal = abs(distance)
    // Rejects NaN or infinite input and a non-positive threshold, so the division below cannot
    // produce NaN or infinity.
    if (!horizontal.isFinite() || !threshold.isFinite() || threshold <= 0f) return 0f
    // For example, a 32 px drag against a 64 px threshold gives 0.5 × 0.12 = 0.06; the 0.16 cap is
    // reached at about 1.33 thresholds, roughly 85 px.
    return (abs(distance) / threshold * 0.12f).coerceIn(0f, 0.16f)
}

/**
 * Row that reveals the icon and label of the swipe action behind its content
 * while it is dragged, and exposes both actions as accessibility actions.
 */
@Composable
fun ChatSwipeRow(
    enabled: Boolean,
    leftAction: String,
    rightAction: String,
    motion: String,
    left: () -> Unit,
    right: () -> Unit,
    content: @Composable (Modifier) -> Unit,
) {
    // Holds the last offset reported by chatSwipe; a negative value means a leftward drag, which
    // selects leftAction.
    var deltaX by remember { mutableFloatStateOf(0f) }
    var completedOffset by remember { mutableStateOf(false) }
    // At rest the offset is 0, so rightAction is picked, but nothing shows because the alpha is
    // then 0.
    val actionKey = if (deltaX < 0f) leftAction else rightAction
    val label = swipeActionLabel(actionKey)
    // When motion is off, the settle target stays 0 and snap() is used, so the completed lift
    // never plays.
    val motionEnabled = motion != "off" && DeviceComfort.motionEnabled()
    // The target is 1 only while a completed swipe is held. The 0.55 damping overshoots past 1, so
    // the lift and scale bounce while alpha uses a clamped copy.
    val settleProgress by animateFloatAsState(
        targetValue = if (completedOffset && motionEnabled) 1f else 0f,
        animationSpec =
            if (motionEnabled) spring(dampingRatio = 0.55f, stiffness = 420f) else snap(),
        label = "Swipe action lift",
    )
    // Drag distance at which the hint reaches full opacity.
    val threshold = with(LocalDensity.current) { 64.dp.toPx() }
    // Used only as the upward lift distance of the hint at full settle.
    val solidThreshold = with(LocalDensity.current) { 30.dp.toPx() }
    val actionColor =
        if (actionKey == "delete") MaterialTheme.colorScheme.error
        else MaterialTheme.colorScheme.primary
    // Computed against the current side's action, so the wash colour and alpha switch together
    // when the drag crosses zero.
    val revealAlpha = swipeRevealAlpha(enabled, actionKey, deltaX, threshold)
    Box(
        Modifier
            .fillMaxWidth()
            .background(actionColor.copy(alpha = revealAlpha)),
    ) {
        // The hint is composed only while the wash is visible, that is when enabled, the action is
        // known and the drag is non-zero.
        if (revealAlpha > 0f) {
            Column(
                Modifier
                    .align(if (deltaX < 0f) Alignment.CenterEnd else Alignment.CenterStart)
                    .padding(horizontal = 14.dp)
                    .graphicsLayer {
                        // A 32 dp drag against the 64 dp threshold gives a ratio of 0.5.
                        val revealRatio =
                            (abs(deltaX) / threshold).coerceIn(0f, 1f)
                        // The hint fades out as the settle completes.
                        alpha = revealRatio * (1f - settleProgress.coerceIn(0f, 1f))
                        val settle = settleProgress
                        // At full settle the hint rises 30 dp and grows by 18 percent.
                        translationY = -solidThreshold * settle
                        scaleX = 1f + settle * 0.18f
                        scaleY = scaleX
                    },
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // "mute" falls through to the notifications-off icon.
                val actionIcon = when (actionKey) {
                    "delete" -> PhIcons.regular.delete
                    "archive" -> PhIcons.regular.archive
                    "hide" -> PhIcons.regular.visibilityOff
                    else -> PhIcons.regular.notificationsOff
                }
                // The icon is decorative, since the Text beside it carries the label.
                Icon(
                    actionIcon,
                    contentDescription = null,
                    Modifier.size(25.dp),
                    tint = actionColor,
                )
                Text(
                    label,
                    color = actionColor,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        content(
            Modifier
                .graphicsLayer {
                    // Dims the content by up to 20 percent at full settle.
                    alpha = if (completedOffset && motionEnabled) {
                        1f - settleProgress.coerceIn(0f, 1f) * 0.20f
                    } else 1f
                }
                .chatSwipe(
                    enabled = enabled,
                    motion = motion,
                    onTravel = { offset, completed ->
                        deltaX = offset
                        completedOffset = completed
                    },
                    right = right,
                    left = left,
                )
                .semantics {
                    // Blank labels are dropped through listOfNotNull, and each action returns true
                    // to report that it was handled.
                    if (enabled) {
                        customActions =
                            listOfNotNull(
                                swipeActionLabel(rightAction).takeIf { it.isNotBlank() }?.let {
                                    CustomAccessibilityAction(it) {
                                        right()
                                        true
                                    }
                                },
                                swipeActionLabel(leftAction).takeIf { it.isNotBlank() }?.let {
                                    CustomAccessibilityAction(it) {
                                        left()
                                        true
                                    }
                                },
                            )
                    }
                },
        )
    }
}
