/*
 * Maps reaction and chat-send effect keys to emoji, labels and motion choices, and draws a
 * reaction as a tinted orb or a brief celebration popup. reactionEffect and shouldBurstReaction
 * read the "reaction-effects" entry of an optional JSON extras object, and their string results
 * choose how ReactionCelebration animates. ReactionCelebration drives one shared 0-to-1 phase that
 * every emoji copy reads while drawing, then calls done once that phase completes.
 */
package tz.co.julio.replica

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import org.json.JSONObject

/**
 * chatSendEffectLabel gives each of these five keys its own label, while chatEffectEmoji shows
 * confetti-shower through its 🎉 fallback.
 */
val chatSendEffects = listOf("confetti-shower", "heart-float", "shooting-star", "gift-reveal", "mascot-cheer")

val ReactionHeartRed = Color(0xFFE5484D)

/**
 * With the feature off the result is "off"; with it on, a missing or unknown "effect" value
 * becomes "rise", so callers only see rise, confetti, halo or off.
 */
fun reactionEffect(extras: JSONObject?): String =
    if (extraOn(extras, "reaction-effects")) extra(extras, "reaction-effects").optString("effect", "rise")
        .let { if (it in setOf("rise", "confetti", "halo", "off")) it else "rise" } else "off"

/**
 * love, laugh, fire and bravo burst whatever the extras say; any other key bursts only when
 * burst_every_emoji is exactly "on".
 */
fun shouldBurstReaction(reaction: String, extras: JSONObject?): Boolean =
    reaction in setOf("love", "laugh", "fire", "bravo") ||
        (extraOn(extras, "reaction-effects") && extra(extras, "reaction-effects").optString("burst_every_emoji", "off") == "on")

fun chatEffectEmoji(effect: String): String = when (effect) {
    "heart-float" -> "❤️"
    "shooting-star" -> "✨"
    "mascot-cheer" -> "🥳"
    "gift-reveal" -> "🎁"
    else -> "🎉"
}

/**
 * A reaction key as its emoji; a key with none shows as itself.
 */
fun reactionEmoji(kind: String): String = when (kind) {
    "love" -> "❤️"
    "yes" -> "👍"
    "laugh" -> "😂"
    "thanks" -> "🙏"
    "celebrate" -> "🎉"
    "fire" -> "🔥"
    "bravo" -> "👏"
    "wow" -> "😮"
    "peace" -> "✌️"
    "spark" -> "✨"
    "coffee" -> "☕"
    "heart-gold" -> "💛"
    "butterfly" -> "🦋"
    else -> kind
}

/**
 * Unknown keys read "Motion" rather than failing.
 */
fun chatSendEffectLabel(effect: String): String = when (effect) {
    "confetti-shower" -> "Confetti shower"
    "heart-float" -> "Floating hearts"
    "shooting-star" -> "Shooting star"
    "mascot-cheer" -> "Mascot cheer"
    "gift-reveal" -> "Gift reveal"
    else -> "Motion"
}

@Composable
fun PinBadge() {
    Icon(
        PhIcons.Default.PushPin,
        contentDescription = "Pinned conversation",
        modifier = Modifier.size(17.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * The tint fades from 12% alpha at the centre to transparent, and the emoji is sized at 72% of the
 * box, so a size of 40 gives 28.8sp.
 */
@Composable
fun ReactionOrb(emoji: String, size: Int = 40) {
    val tone = when (emoji) {
        "❤️", "💚" -> ReactionHeartRed
        "😂", "🔥" -> Color(0xFFE39A79)
        "✨" -> Color(0xFFD9B66A)
        "👍" -> Color(0xFF79BCA5)
        "💛" -> Color(0xFFD9B66A)
        "🎉" -> Color(0xFFD9B66A)
        else -> Color(0xFFAB91D4)
    }
    Box(
        Modifier.size(size.dp).background(
            Brush.radialGradient(listOf(tone.copy(alpha = .12f), Color.Transparent)),
            CircleShape,
        ),
        contentAlignment = Alignment.Center,
    ) { Text(emoji, fontSize = (size * .72f).sp) }
}

@Composable
fun ReactionCelebration(emoji: String, effect: String, done: () -> Unit) {
    // The phase is read inside graphicsLayer, so each animation frame redraws the layer without
    // recomposing the Text.
    val phase = remember { Animatable(0f) }
    val reduce = DeviceComfort.motionEnabled()
    val distance = with(LocalDensity.current) { 90.dp.toPx() }
    // A new emoji or effect cancels the running animation, so only a run that completes reaches
    // done; snapTo restarts each run from 0.
    LaunchedEffect(emoji, effect) {
        phase.snapTo(0f)
        phase.animateTo(1f, tween(if (reduce) 850 else 100))
        done()
    }
    Popup(alignment = Alignment.Center, properties = PopupProperties(focusable = false)) {
        Box(modifier = Modifier.size(280.dp), contentAlignment = Alignment.Center) {
            // Seven copies appear only when the motion flag is true and the effect isn't halo;
            // otherwise one copy is drawn.
            val count = if (effect == "halo" || !reduce) 1 else 7
            repeat(count) { index ->
                val big = effect == "halo" || index == 3 || !reduce
                Text(
                    text = emoji,
                    modifier = Modifier.graphicsLayer {
                        val p = phase.value
                        // Spread at p=1: with confetti, index 0 sits at -3 × 90dp × 0.28 ≈
                        // -75.6dp; other effects put it at about -35.1dp.
                        translationX = if (reduce) (index - 3) * distance * (if (effect == "confetti") .28f else .13f) * p else 0f
                        // Higher indices rise further, so index 6 climbs 90dp × 1.32 = 118.8dp at
                        // p=1.
                        translationY = if (effect == "halo" || !reduce) 0f else -distance * p * (.6f + index * .12f)
                        rotationZ = if (effect == "confetti" && reduce) (index - 3) * 50f * p else 0f
                        // Scale grows from 0.6 to 1.6 over the phase while alpha falls from 1 to
                        // 0.
                        scaleX = if (reduce) 0.6f + p else 1f
                        scaleY = scaleX
                        alpha = (1f - p).coerceIn(0f, 1f)
                    },
                    fontSize = if (big) 64.sp else 30.sp,
                )
            }
        }
    }
}
