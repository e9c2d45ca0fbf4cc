/*
 * Draws chat stickers and their motion effects, plus the sticker picker sheet and expandable
 * linked message text. StickerMotionHost creates a StickerStage for each conversation and provides
 * it through LocalStickerStage. A StickerMessage below the host records its on-screen centre and,
 * for a "header-drop" effect, calls stage.fly. The host sees the new flight, animates a copy of
 * the sticker from the stage header to that point, then clears the flight. While the flight
 * matches its message, StickerMessage hides its own artwork, so only the moving copy is visible.
 * StickerArtwork picks a renderer from the id, and StickerPicker loads the sendable motion ids
 * through rememberMotionStickerIds.
 */
package tz.co.julio.replica

import android.content.Intent
import android.graphics.drawable.AnimatedImageDrawable
import android.net.Uri
import android.os.Build
import android.widget.Toast

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner

import coil.compose.AsyncImage
import coil.decode.ImageDecoderDecoder
import coil.request.ImageRequest

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONObject

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Defaults to null, so a StickerMessage with no host above it has no stage, and a header-drop then
 * plays in place instead.
 */
val LocalStickerStage = staticCompositionLocalOf<StickerStage?> { null }

@Composable
fun StickerMotionHost(conversation: String, content: @Composable () -> Unit) {
    // Keyed on the conversation, so switching conversations discards the old stage along with its
    // flight, header and origin.
    val stage = remember(conversation) { StickerStage() }
    // One progress value serves every flight; it is snapped back to 0 when each flight starts.
    val progress = remember { Animatable(0f) }
    val flight = stage.flight
    val density = LocalDensity.current
    // Matches the 104dp artwork drawn below, so subtracting size / 2 centres the sticker on the
    // path point rather than placing its top-left corner there.
    val size = with(density) { 104.dp.toPx() }
    val bend = with(density) { 36.dp.toPx() }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the flight serial, so a new flight restarts the effect and cancels any arc still
    // running; a change to reduced motion also restarts it.
    LaunchedEffect(flight?.serial, DeviceComfort.reducedMotion) {
        if (flight != null) {
            // When the screen is not resumed or motion is off, the flight is dropped at once, so
            // the hidden message artwork reappears without animating.
            if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) || !DeviceComfort.motionEnabled()) {
                stage.flight = null
            } else {
                progress.snapTo(0f)
                progress.animateTo(1f, tween(720, easing = FastOutSlowInEasing))
                // Holds the landed copy for 120 ms; after that the flight is cleared only if the
                // stage still holds this same flight, so a replacement is not wiped.
                delay(120)
                if (stage.flight == flight) stage.flight = null
            }
        }
    }
    // Records the host's window position, because header and target are window coordinates and
    // must be shifted into this box's local space.
    Box(Modifier.fillMaxSize().onGloballyPositioned { stage.origin = it.positionInWindow() }, contentAlignment = Alignment.TopStart) {
        CompositionLocalProvider(LocalStickerStage provides stage, content = content)
        val header = stage.header
        if (flight != null && header != null) {
            // For example, a header at (200, 80) with the origin at (0, 24) starts the path at
            // local (200, 56).
            val from = header - stage.origin
            val to = flight.target - stage.origin
            // Sticker travels from the header to its message along an arc, growing as it lands
            StickerArtwork(flight.sticker, 104, Modifier.graphicsLayer {
                val p = progress.value
                // sin(p·π) is 0 at both ends and 1 at p = 0.5, so the path bows sideways by up to
                // the full 36dp bend halfway and lands exactly on target.
                translationX = from.x + (to.x - from.x) * p - size / 2 + sin(p * PI).toFloat() * bend
                translationY = from.y + (to.y - from.y) * p - size / 2
                // One full sine cycle tilts the sticker up to ±12° and returns it to 0° at the
                // start, middle and end.
                rotationZ = sin(p * PI * 2).toFloat() * 12f
                // Grows from 55% to full size as it lands; at p = 0.5 the scale is 0.775.
                scaleX = 0.55f + .45f * p
                scaleY = scaleX
            })
        }
    }
}

@Composable
fun StickerArtwork(id: String, size: Int = 104, modifier: Modifier = Modifier, paused: Boolean = false) {
    if (id.startsWith("motion-")) {
        val context = LocalContext.current
        // A motion id with no asset URL draws nothing.
        val url = stickerAsset(id) ?: return
        // Animates only on API 28+, where AnimatedImageDrawable exists, with motion enabled and
        // not paused; otherwise the URL path is switched to the static preview.
        val animated = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && DeviceComfort.motionEnabled() && !paused
        val source = if (animated) url else url.replace("/WEBP/", "/PREVIEW/")
        // Remembered per source URL, so toggling paused or motion swaps between the animated and
        // preview requests.
        val request = remember(source) {
            ImageRequest.Builder(context).data(source).apply {
                if (animated) decoderFactory(ImageDecoderDecoder.Factory())
            }.build()
        }
        AsyncImage(
            request,
            "Sticker",
            modifier.size(size.dp),
            onSuccess = {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    (it.result.drawable as? AnimatedImageDrawable)?.repeatCount = 0
                }
            },
            contentScale = ContentScale.Fit,
        )
        return
    }
    if (id in dimensionalStickers || id in sculptStickers || id in animatedEmojis) {
        DimensionalArtwork(id, size, modifier, paused)
        return
    }
    // Dimensional sets are checked first, so an id present in both places renders as dimensional.
    val sticker = loopStickerIndex[id]
    if (sticker != null) {
        LoopStickerArtwork(sticker, size, modifier)
        return
    }
    val asset = stickerAsset(id)
    if (asset != null) {
        val s = artStickers[id]
        // Uses artStickers[id] as the content description.
        AsyncImage(asset, s, modifier.size(size.dp), contentScale = ContentScale.Fit)
    } else Box(modifier.size(size.dp), contentAlignment = Alignment.Center) { Text(animatedEmojis[id] ?: studioStickerEmoji(id) ?: "✨", fontSize = (size * .62f).sp) }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun StickerMessage(id: String, message: Int, arrival: Boolean, effect: String, trigger: String, onHold: () -> Unit) {
    val stage = LocalStickerStage.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val scope = rememberCoroutineScope()
    // Starts at 1, the rest state: at p = 1 every effect below gives identity transforms and the
    // ripple ring is hidden.
    val progress = remember(message) { Animatable(1f) }
    // Guards against replaying the arrival effect when the effect's keys change again for the same
    // message.
    val arrived = remember(message) { mutableStateOf(false) }
    val target = remember(message) { mutableStateOf<Offset?>(null) }
    val idlePaused = remember(message) { mutableStateOf(false) }
    val density = LocalDensity.current
    // Base offset in pixels used by the bounce, orbit and rise effects.
    val distance = with(density) { 18.dp.toPx() }

    // Plays the sticker's effect in place, or hands it to the stage for a header drop
    suspend fun play(incoming: Boolean) {
        // Ignores requests while an effect is running, when the screen is not resumed, or when
        // motion is off.
        if (progress.isRunning || !lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) || !DeviceComfort.motionEnabled()) return
        // Sculpt and motion stickers only get a 420 ms settle-in when incoming; a tap on them does
        // nothing here.
        if (id in sculptStickers || id.startsWith("motion-")) {
            if (incoming) {
                progress.snapTo(0f)
                progress.animateTo(1f, tween(420, easing = FastOutSlowInEasing))
            }
            return
        }
        // Further gated by stickerMotionEnabled on the effect, trigger and direction.
        if (!stickerMotionEnabled(effect, trigger, incoming, false)) return
        // A header drop needs both a measured header and this cell's measured centre; without
        // either, the effect falls back to the in-place 760 ms linear run.
        if (effect == "header-drop" && stage?.header != null && target.value != null) stage.fly(message, id, target.value!!)
        else {
            progress.snapTo(0f)
            progress.animateTo(1f, tween(760, easing = LinearEasing))
        }
    }

    LaunchedEffect(arrival, target.value, effect, trigger) {
        // Waits until the cell has a measured target, so a header drop knows where to land, then
        // pauses 160 ms before playing.
        if (arrival && !arrived.value && target.value != null) {
            arrived.value = true
            delay(160)
            play(true)
        }
    }
    // 112dp leaves room around the 104dp artwork for the 106dp ripple ring.
    Box(
        Modifier
            .size(112.dp)
            .onGloballyPositioned { target.value = it.boundsInWindow().center }
            .combinedClickable(
                onClick = {
                    if (!id.startsWith("motion-")) {
                        // Taps on animated emojis toggle their idle animation instead of playing
                        // an effect; taps on motion stickers are ignored.
                        if (id in animatedEmojis) {
                            idlePaused.value = !idlePaused.value
                        } else scope.launch {
                            play(false)
                        }
                    }
                },
                onLongClick = onHold
            ),
        contentAlignment = Alignment.Center
    ) {
        if (effect == "ripple" && progress.value < 1f) {
            // The ring grows from 0.4× to 1.2× while fading out; at p = 0.5 it is 0.8× at half
            // opacity.
            Box(
                Modifier.size(106.dp).graphicsLayer {
                    val p = progress.value
                    scaleX = .4f + .8f * p
                    scaleY = scaleX
                    alpha = 1f - p
                }.border(2.dp, MaterialTheme.colorScheme.primary.copy(.5f), CircleShape)
            )
        }
        StickerArtwork(id, 104, Modifier.graphicsLayer {
            val p = progress.value
            // Two full sine cycles damped by (1 − p); at p = 0.125 the wave is 1 × 0.875 = 0.875,
            // and it is 0 at both ends.
            val wave = sin(p * PI * 4).toFloat() * (1f - p)
            // Hidden while its copy is in flight from the header
            if (stage?.flight?.message == message) alpha = 0f
            // Sculpt and motion stickers take min with the current alpha, so a sticker hidden for
            // a flight stays hidden; otherwise they rise 0.45 × distance while scaling from 0.9
            // and fading in from 0.7.
            if (id in sculptStickers || id.startsWith("motion-")) {
                scaleX = .9f + .1f * p
                scaleY = scaleX
                translationY = (1f - p) * distance * .45f
                alpha = min(alpha, .7f + .3f * p)
            } else when (effect) {
                "bounce" -> {
                    // Lifts by up to the full distance and squashes slightly on each peak of the
                    // wave.
                    translationY = -abs(wave) * distance
                    scaleX = 1f + abs(wave) * .07f
                    scaleY = 1f - abs(wave) * .05f
                }
                "ripple" -> { scaleX = 1f + sin(p * PI).toFloat() * .13f; scaleY = scaleX }
                "flip" -> { rotationY = if (p < 1f) p * 360f else 0f; cameraDistance = 16f * this.density }
                "orbit" -> { translationX = sin(p * PI * 2).toFloat() * distance * (1f - p); translationY = (cos(p * PI * 2).toFloat() - 1f) * distance * (1f - p); rotationZ = 12f * wave }
                "header-drop" -> { translationY = -abs(wave) * distance; scaleX = 1f + abs(wave) * .07f; scaleY = 1f - abs(wave) * .05f }
            }
        }, paused = idlePaused.value)
    }
}

@Composable
fun rememberMotionStickerIds(model: InboxModel, enabled: Boolean): List<String> {
    val userId = model.app.session.userId
    val ids = remember(userId, enabled) { mutableStateOf(emptyList<String>()) }
    LaunchedEffect(userId, enabled) { ids.value = if (!enabled) emptyList() else runCatching { val array = (model.api.call("sparks/stickers") as JSONObject).optJSONArray("ids"); array?.let { (0 until it.length()).map(it::optString).filter { id -> id.startsWith("motion-") && stickerAsset(id) != null } } ?: emptyList() }.getOrDefault(emptyList()) }
    return ids.value
}

// Studio stickers are emoji art: what follows "studio-" is the chosen emoji, unless it is a plain
// letter-and-digit key with no emoji in it.
fun studioStickerEmoji(id: String): String? = id.removePrefix("studio-").takeIf { id.startsWith("studio-") && it.isNotEmpty() && !it.matches(Regex("[a-z0-9-]+")) }

// Shows the text as a toast when the element is held, as a tooltip would; taps pass through.
fun Modifier.longPressTip(text: String): Modifier = composed {
    val context = LocalContext.current
    pointerInput(text) {
        awaitEachGesture {
            // Watches the Initial pass, including touches already consumed, and consumes nothing
            // itself, so clicks still reach the element.
            awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            // The result is null only when no release or cancel arrives within the long-press
            // timeout, which is what shows the toast.
            val ended = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) { waitForUpOrCancellation(PointerEventPass.Initial); true }
            if (ended == null) Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
        }
    }
}

@Composable
fun StickerPicker(state: InboxState, model: InboxModel, dismiss: () -> Unit) {
    // Motion ids are fetched only when the Sparks extra is on; otherwise the sheet shows the
    // notice instead of the grid.
    val premium = extraOn(state.extras, "dimensional-stickers")
    val available = rememberMotionStickerIds(model, premium)
    StableBottomSheet(dismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(Modifier.fillMaxWidth().heightIn(max = 580.dp).navigationBarsPadding()) {
            Row(Modifier.fillMaxWidth().padding(20.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Ciao stickers", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                IconButton(dismiss) { Icon(PhIcons.Default.Close, null) }
            }
            if (!premium) Text("Enable Sparks to send animated stickers. You can always view ones you receive.", Modifier.padding(20.dp), style = MaterialTheme.typography.bodyMedium)
            else LazyVerticalGrid(GridCells.Adaptive(88.dp), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.weight(1f)) {
                items(available, key = { it }) { id ->
                    Column(Modifier.longPressTip("​Send Animated Sticker").clickable {
                        // With no active conversation the tap does nothing and the sheet stays
                        // open.
                        val cid = state.active ?: return@clickable
                        model.send(cid, "", emptyList(), sticker = id)
                        dismiss()
                    }, horizontalAlignment = Alignment.CenterHorizontally) {
                        // Previews are paused, so the grid shows static preview images.
                        StickerArtwork(id, 76, paused = true)
                        // For example, "motion-party-hat" is labelled "PARTY HAT".
                        Text(id.removePrefix("motion-").replace("-", " ").uppercase(), style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
    }
}

@Composable
fun ExpandableMessageText(body: String, size: TextUnit, lineHeight: TextUnit) {
    // Both flags are reset whenever the body text changes.
    var expanded by remember(body) { mutableStateOf(false) }
    var truncated by remember(body) { mutableStateOf(false) }
    val context = LocalContext.current
    val linkColor = MaterialTheme.colorScheme.primary
    // Link annotations are rebuilt only when the text, link colour or context changes.
    val linked = remember(body, linkColor, context) {
        buildAnnotatedString {
            append(body)
            chatLinks(body).forEach { link ->
                addLink(
                    LinkAnnotation.Clickable(
                        link.url,
                        TextLinkStyles(SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline)),
                    ) {
                        // When no activity can handle the URL, a toast is shown instead of letting
                        // the exception escape.
                        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link.url))) }
                            .onFailure { Toast.makeText(context, "No app can open this link.", Toast.LENGTH_SHORT).show() }
                    },
                    link.start,
                    link.end,
                )
            }
        }
    }
    Column {
        Text(
            linked,
            fontSize = size,
            lineHeight = lineHeight,
            overflow = TextOverflow.Ellipsis,
            maxLines = if (expanded) Int.MAX_VALUE else 8,
            onTextLayout = { if (!expanded) truncated = it.hasVisualOverflow },
        )
        // The button appears only when the collapsed text overflows its 8 lines, or while
        // expanded.
        if (truncated || expanded) TextButton({ expanded = !expanded }, Modifier.heightIn(min = 40.dp), contentPadding = PaddingValues(horizontal = 0.dp, vertical = 2.dp)) {
            Text(copyText(if (expanded) "Show less" else "See more"), style = MaterialTheme.typography.labelLarge)
            Spacer(Modifier.width(4.dp))
            Icon(if (expanded) PhIcons.Default.ExpandLess else PhIcons.Default.ExpandMore, null, Modifier.size(18.dp))
        }
    }
}
