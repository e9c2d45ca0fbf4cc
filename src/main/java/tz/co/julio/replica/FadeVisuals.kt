/*
 * Detects when a temporary message in the open chat expires while it is on screen and plays a
 * short finish animation over the chat. FadeFinishOverChat turns every message into an id, expired
 * flag and server-time deadline, hands these to a tracker, and sleeps until the nearest future
 * deadline. When the tracker reports an expiry, fadeExit bumps fadeExitRevision in shared state.
 * The composable then shows FadeFinishEffect while that revision differs from the last one it
 * finished, and the effect's done callback records the revision so each bump plays once.
 */
package tz.co.julio.replica

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlin.math.cos
import kotlin.math.sin

import org.json.JSONObject

/**
 * Durations are in seconds: 600, 3600 and 86400.
 */
val fadeCollectionPresets = listOf(
    FadeCollectionPreset("Quick exchange", 10 * 60, "One shared expiry · 10 minutes"),
    FadeCollectionPreset("Focus session", 60 * 60, "One shared expiry · 1 hour"),
    FadeCollectionPreset("Today's plan", 24 * 60 * 60, "One shared expiry · 24 hours"),
)

/**
 * Any other value, including an empty one, falls back to "soft", so later checks only ever see
 * these three styles.
 */
fun fadeVisualStyle(value: String): String =
    if (value in setOf("soft", "starlight", "orbit")) value else "soft"

// An automatic expiry is not a manual "fade screen" event. Screen events must
// leave rows visible until animation completes; normal retention may still
// remove an explicitly expired row immediately.
fun hasEventFadeExit(messages: List<JSONObject>, removed: List<Int>): Boolean = messages.any { message ->
    if (message.optInt("id") !in removed) return@any false
    // Rows without a fade object never count as a screen event.
    val fade = message.optJSONObject("fade") ?: return@any false
    // For example, with removed [5], row 5 with expired false and a blank expires_at gives true,
    // but the same row with a timestamp gives false. A "null" text is treated like a blank.
    !fade.optBoolean("expired") &&
        fade.optString("expires_at").let { it.isBlank() || it == "null" }
}

@Composable
fun FadeFinishEffect(style: String, done: () -> Unit) {
    // Kept across recompositions and read by both the launched animation and the drawing below.
    val progress = remember { Animatable(0f) }
    val motion = DeviceComfort.motionEnabled()
    val effect = fadeVisualStyle(style)
    val colour = MaterialTheme.colorScheme.primary
    // Lets the running effect call the newest callback without restarting when only done changes.
    val finished by rememberUpdatedState(done)
    // Changing style or motion restarts the animation from the current progress, and the latest
    // done runs again after it.
    LaunchedEffect(effect, motion) {
        // Starlight and orbit run 680 ms when motion is on, and every other case runs 180 ms.
        progress.animateTo(1f, tween(if (motion && effect != "soft") 680 else 180))
        finished()
    }
    // Not focusable, so input stays with the chat underneath.
    Popup(alignment = Alignment.Center, properties = PopupProperties(focusable = false)) {
        Box(Modifier.size(240.dp, 130.dp), contentAlignment = Alignment.Center) {
            // Soft, or motion turned off, shows a single icon that fades as progress rises.
            if (!motion || effect == "soft") {
                Icon(
                    PhIcons.Regular.Timelapse, null, Modifier.size(32.dp).graphicsLayer { alpha = 1f - progress.value },
                    tint = colour,
                )
            } else {
                Canvas(Modifier.size(240.dp, 130.dp)) {
                    val t = progress.value
                    val alpha = (1f - t).coerceIn(0f, 1f)
                    repeat(14) { index ->
                        // Particles spread by the golden angle (radians)
                        val angle = index * 2.39996f + t * 0.7f
                        // Particles move outward over time and vary by index modulo 4. At t=1 with
                        // index 3 on the 130 dp short side, the distance is 130·0.73·1.04 ≈ 99 dp.
                        val distance = size.minDimension * (0.18f + t * 0.55f) * (0.65f + (index % 4) * 0.13f)
                        // Vertical spread is scaled by 0.65 to suit the wide box.
                        val point = Offset(center.x + cos(angle) * distance, center.y + sin(angle) * distance * 0.65f)
                        // Scaled by density into pixels, it shrinks to zero as alpha falls.
                        val radius = (if (effect == "orbit") 2.8f else 4.5f) * density * alpha
                        // A faint halo at three times the radius sits behind each particle.
                        drawCircle(colour.copy(alpha = alpha * 0.08f), radius * 3f, point)
                        if (effect == "orbit") drawCircle(colour.copy(alpha = alpha * 0.80f), radius, point)
                        else drawPath(Path().apply {
                            // Traces a four-pointed star with tips at 1.6 times the radius
                            // vertically and 1 times horizontally, pinched to 0.3 between them.
                            moveTo(point.x, point.y - radius * 1.6f); lineTo(point.x + radius * 0.3f, point.y - radius * 0.3f)
                            lineTo(point.x + radius, point.y); lineTo(point.x + radius * 0.3f, point.y + radius * 0.3f)
                            lineTo(point.x, point.y + radius * 1.6f); lineTo(point.x - radius * 0.3f, point.y + radius * 0.3f)
                            lineTo(point.x - radius, point.y); lineTo(point.x - radius * 0.3f, point.y - radius * 0.3f); close()
                        }, colour.copy(alpha = alpha * 0.85f))
                    }
                }
            }
        }
    }
}

// A temporary message of the open chat expired while shown: its finish plays once.
internal fun InboxModel.fadeExit() = mutable.update { it.copy(fadeExitRevision = it.fadeExitRevision + 1) }

/** Watches the open chat's temporary messages, waking at each deadline, and plays the chosen finish when one expires. */
@Composable
internal fun FadeFinishOverChat(model: InboxModel, state: InboxState) {
    // A new tracker starts whenever the active chat changes.
    val tracker = remember(state.active) { FadeFinishTracker() }
    // Starts at the current revision, so a bump from before this composition does not replay.
    var shown by remember { mutableLongStateOf(state.fadeExitRevision) }
    LaunchedEffect(state.active, state.messages, state.historyLoading) {
        while (true) {
            // The server offset keeps now on the same clock as the expires_at deadlines.
            val now = System.currentTimeMillis() + model.api.serverClockOffset
            val rows = state.messages.map { message ->
                val deadline = message.optJSONObject("fade")?.let { runCatching { ServerTime.instant(it.optString("expires_at")).toEpochMilli() }.getOrNull() }
                FadePresence(message.optInt("id"), fadeExpired(message, now), deadline)
            }
            if (tracker.observe(rows, now, !state.historyLoading)) model.fadeExit()
            // With now 1000 and deadlines 900, 1500 and 3000, the wait is 500 ms. With no future
            // deadline the loop ends until a key changes.
            val next = rows.filter { !it.expired }.mapNotNull { it.deadline }.filter { it > now }.minOrNull() ?: break
            delay(next - now)
        }
    }
    // Setting shown to the revision in effect when done runs ends the effect.
    if (state.fadeExitRevision != shown) FadeFinishEffect(model.app.session.fadeVisual) { shown = state.fadeExitRevision }
}
