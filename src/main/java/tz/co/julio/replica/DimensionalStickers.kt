/*
 * Holds the sticker catalogs and the composable that draws one sticker by id. Ids found in the
 * sculpt or dimensional maps are drawn as a bundled PNG whose path is built from the id. Every
 * other id is drawn as emoji text, with a looping 0-to-1 phase that transforms it in a graphics
 * layer. The loop runs only while the sticker is not paused, is on screen, its lifecycle is
 * resumed and motion is enabled.
 */
package tz.co.julio.replica

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil.compose.AsyncImage

/**
 * The keys also name PNG files under replica-3d, because DimensionalArtwork builds the asset path
 * from the id.
 */
val dimensionalStickers = linkedMapOf(
    "dim-heart" to "Ruby heart",
    "dim-orbit" to "Quiet orbit",
    "dim-gift" to "A little gift",
)

/**
 * Insertion order matters here: freeSculptStickers takes the first four keys, which are cat,
 * rooster, telephone and apple.
 */
val sculptStickers = linkedMapOf(
    "sculpt-cat" to "Cat",
    "sculpt-rooster" to "Rooster",
    "sculpt-telephone" to "Telephone",
    "sculpt-apple" to "Apple",
    "sculpt-hammer" to "Hammer",
    "sculpt-hat" to "Hat",
    "sculpt-lock" to "Lock",
    "sculpt-heart" to "Heart",
    "sculpt-star" to "Star",
    "sculpt-gift" to "Gift",
    "sculpt-rocket" to "Rocket",
    "sculpt-moon" to "Moon",
    "sculpt-sun" to "Sun",
    "sculpt-coffee" to "Coffee",
    "sculpt-flower" to "Flower",
    "sculpt-butterfly" to "Butterfly",
    "sculpt-crown" to "Crown",
    "sculpt-rainbow" to "Rainbow",
    "sculpt-camera" to "Camera",
    "sculpt-music" to "Music",
    "sculpt-plane" to "Paper plane",
    "sculpt-balloon" to "Balloon",
    "sculpt-flame" to "Flame",
    "sculpt-gem" to "Gem",
    "sculpt-leaf" to "Leaf",
)

/** The first four sculpt stickers are free. */
val freeSculptStickers = sculptStickers.keys.take(4).toSet()

/**
 * Maps an id to the emoji text drawn; an id missing here falls back to an empty string.
 */
val animatedEmojis = linkedMapOf(
    "emoji-heart" to "❤️",
    "emoji-laugh" to "😂",
    "emoji-celebrate" to "🎉",
    "emoji-spark" to "✨",
    "emoji-wave" to "👋",
    "emoji-fire" to "🔥",
)

@Composable
fun DimensionalArtwork(id: String, size: Int, modifier: Modifier = Modifier, paused: Boolean = false) {
    // Membership in either asset map chooses the static image path before any animation state is
    // created.
    val sculptAsset = sculptStickers.containsKey(id) || dimensionalStickers.containsKey(id)
    if (sculptAsset) {
        // Asset-backed stickers render as a static image; the rest animate as emoji text.
        AsyncImage("file:///android_asset/replica-3d/$id.png", null, modifier = modifier.size(size.dp))
        return
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Collecting the lifecycle as state makes active change on pause or resume, which relaunches
    // the effect below.
    val lifecycleState by lifecycle.currentStateFlow.collectAsState()
    val view = LocalView.current
    // Starts false, so nothing animates until a layout pass reports on-screen bounds.
    var visible by remember { mutableStateOf(false) }
    // Keyed by id, so a different sticker starts from phase 0.
    val phase = remember(id) { Animatable(0f) }
    val motionEnabled = DeviceComfort.motionEnabled()
    val active = !paused && visible && lifecycleState.isAtLeast(Lifecycle.State.RESUMED) && motionEnabled
    // A change in any key cancels the running animateTo and leaves phase where it stopped, so the
    // next launch resumes from there.
    LaunchedEffect(active, id, motionEnabled) {
        if (!motionEnabled) {
            // Resets to the rest pose, where p is 0 and every transform is neutral.
            phase.snapTo(0f)
            return@LaunchedEffect
        }
        // The captured active value never changes inside this launch, so the loop ends only by
        // cancellation.
        while (active) {
            // The duration is scaled by the remaining fraction to keep the speed constant:
            // resuming at 0.5 with the 2600 ms base takes 1300 ms. The floor of 1 handles a phase
            // already at 1.
            phase.animateTo(
                1f,
                tween(
                    durationMillis = (
                        (if (id == "dim-orbit") 14000 else 2600) * (
                            1f - phase.value
                        )
                        ).toInt().coerceAtLeast(1),
                    easing = LinearEasing,
                ),
            )
            // Both 0 and 1 give a sine of 0, so the wave-driven transforms do not jump when the
            // loop restarts.
            phase.snapTo(0f)
        }
    }
    // Reading the phase during composition recomposes each frame, so the layer block gets a fresh
    // p.
    val p = phase.value
    // For example, a size of 48 gives 31.68 sp.
    val emojiScale = size * 0.66f
    Text(
        animatedEmojis[id] ?: "",
        modifier = modifier
            .size(size.dp)
            // Off-screen culling: only visible stickers keep the animation running.
            .onGloballyPositioned { coordinates ->
                val bounds = coordinates.boundsInWindow()
                // Visible only if the bounds are non-empty and overlap the view's area.
                visible = bounds.width > 0f && bounds.height > 0f &&
                    bounds.bottom > 0f && bounds.top < view.height &&
                    bounds.right > 0f && bounds.left < view.width
            }
            .graphicsLayer {
                // Gives one full sine period per loop, ranging from -1 to 1.
                val wave = kotlin.math.sin(2 * p * Math.PI).toFloat()
                when (id) {
                    "emoji-heart", "dim-heart" -> {
                        // Two beats per loop.
                        val beat = (kotlin.math.sin(4 * p * Math.PI).toFloat().coerceAtLeast(0f) * 0.07f)
                        // Clamping to zero gives two positive humps, reaching a scale of 1.07 at p
                        // 0.25 and 0.75, with a rest between them.
                        scaleX = 1f + beat
                        scaleY = 1f + beat
                    }
                    "emoji-celebrate" -> {
                        // Lifts only during the positive half of the wave; the size in dp times
                        // density gives pixels, so a size of 48 peaks at 1.92 dp.
                        translationY = -wave.coerceAtLeast(0f) * size * 0.04f * density
                        rotationZ = wave * 3f
                    }
                    "emoji-wave" -> {
                        // One wave per loop.
                        rotationZ = wave * 14f
                    }
                    "dim-gift" -> {
                        translationY = -wave.coerceAtLeast(0f) * size * 0.04f * density
                        rotationZ = wave * 3f
                    }
                    // One full turn per loop.
                    "dim-orbit" -> rotationZ = p * 360f
                    else -> {
                        // Gentle pulse with a slight bob.
                        scaleX = 1f + wave * 0.05f
                        scaleY = scaleX
                        // At p 0.25 the scale is 1.05 and the lift is 2.5% of the size; at p 0.75
                        // the emoji shrinks and dips instead.
                        translationY = -wave * size * 0.025f * density
                    }
                }
            },
        fontSize = emojiScale.sp,
    )
}
