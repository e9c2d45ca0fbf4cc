/*
 * Plays a Media3 Player inside Compose with its own overlay controls in place of the PlayerView
 * controller. ReplicaVideoPlayer keeps UI state keyed to the player. A Player.Listener mirrors
 * play and buffering state, position and duration are polled every 250 ms, and the controls hide
 * after 3.5 s of uninterrupted playback. The local surface function draws the video and its
 * overlay, either inline or inside a full-screen Dialog. VideoSeekbar sends fractions from 0 to 1
 * through change while the user scrubs and calls finish when it ends, and only then does the
 * player seek.
 */
package tz.co.julio.replica.media

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.Player
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.delay
import tz.co.julio.replica.PhIcons

/**
 * Clamps a relative seek to the playable range, treating a negative position as 0 and a negative
 * duration as an empty range. Example: position 5000, delta -10000, duration 60000 gives -5000,
 * clamped to 0; position 55000 with delta 10000 gives 65000, clamped to 60000.
 */
fun videoSeekTarget(position: Long, delta: Long, duration: Long): Long =
    (position.coerceAtLeast(0L) + delta).coerceIn(0L, duration.coerceAtLeast(0L))

/**
 * Formats milliseconds as m:ss, or as h:mm:ss once an hour is reached, and negative input shows as
 * 0:00. Example: 3725000 ms is 3725 s, which gives 1:02:05; 65000 ms gives 1:05.
 */
private fun videoTime(value: Long): String {
    // Integer division drops the leftover milliseconds, so 59999 ms shows as 0:59 rather than
    // rounding up.
    val total = value.coerceAtLeast(0L) / 1000
    val hours = total / 3600
    val minutes = (total / 60) % 60
    val seconds = total % 60
    return if (hours > 0) "%d:%02d:%02d".format(hours, minutes, seconds)
    else "%d:%02d".format(minutes, seconds)
}

/**
 * Draws a thin timeline and reports positions as fractions from 0 to 1. change fires on every tap,
 * drag start and drag move. finish fires once, after a tap, at the end or cancel of a drag, or
 * after an accessibility setProgress. Callers can therefore keep the real seek until finish.
 */
@Composable
private fun VideoSeekbar(
    value: Float,
    enabled: Boolean,
    change: (Float) -> Unit,
    finish: () -> Unit,
) {
    // The gesture detectors restart only when enabled changes, so their lambdas outlive
    // recompositions; reading through these holders gives them the latest value and callbacks
    // rather than the ones captured when the detector started.
    val currentValue by rememberUpdatedState(value)
    val currentChange by rememberUpdatedState(change)
    val currentFinish by rememberUpdatedState(finish)
    // Insets the track on both sides so the round caps and the thumb at 0 or 1 are not clipped;
    // each pointer conversion below subtracts the same inset.
    val horizontalPadding = 10.dp
    Canvas(
        Modifier
            .fillMaxWidth()
            .height(38.dp)
            .semantics(mergeDescendants = false) {
                contentDescription = "Video timeline"
                // The range info uses the raw value passed in. When enabled, an accessibility
                // setProgress request acts like a tap: clamp, report, then finish.
                progressBarRangeInfo = ProgressBarRangeInfo(value, 0f..1f)
                if (enabled) {
                    setProgress { target ->
                        currentChange(target.coerceIn(0f, 1f))
                        currentFinish()
                        true
                    }
                }
            }
            .pointerInput(enabled) {
                // Maps the tap into the track between the insets. Example: width 320 px and
                // padding 25 px leave 270 px, so a tap at x 160 gives 135/270 = 0.5, and taps
                // inside the insets clamp to 0 or 1. coerceAtLeast(1f) avoids dividing by zero or
                // by a negative width on a very narrow canvas.
                detectTapGestures { position ->
                    if (enabled) {
                        val padding = horizontalPadding.toPx()
                        currentChange(
                            ((position.x - padding) / (size.width - padding * 2).coerceAtLeast(1f))
                                .coerceIn(0f, 1f),
                        )
                        currentFinish()
                    }
                }
            }
            .pointerInput(enabled) {
                // Drag start reports the press point but does not finish, so the seek waits until
                // the drag ends or is cancelled.
                detectDragGestures(
                    onDragStart = { position ->
                        if (enabled) {
                            val padding = horizontalPadding.toPx()
                            currentChange(
                                ((position.x - padding) / (size.width - padding * 2).coerceAtLeast(1f))
                                    .coerceIn(0f, 1f),
                            )
                        }
                    },
                    onDrag = { change, _ ->
                        if (enabled) {
                            // Consuming each move marks the drag as handled, so ancestors that
                            // respect consumption do not also scroll with it.
                            change.consume()
                            val padding = horizontalPadding.toPx()
                            currentChange(
                                ((change.position.x - padding) / (size.width - padding * 2)
                                    .coerceAtLeast(1f)).coerceIn(0f, 1f),
                            )
                        }
                    },
                    onDragEnd = { if (enabled) currentFinish() },
                    onDragCancel = { if (enabled) currentFinish() },
                )
            },
    ) {
        // The filled part ends at activeX. Example: width 320 px, padding 25 px and value 0.25
        // give 25 + 270 × 0.25 = 92.5 px.
        val padding = horizontalPadding.toPx()
        val y = size.height / 2f
        val activeX = padding + (size.width - padding * 2).coerceAtLeast(0f) *
            currentValue.coerceIn(0f, 1f)
        // The dim full-length track is drawn first so that the played segment and thumb drawn
        // after it appear on top.
        drawLine(
            Color.White.copy(alpha = 0.35f),
            Offset(padding, y),
            Offset(size.width - padding, y),
            strokeWidth = 2.dp.toPx(),
            cap = StrokeCap.Round,
        )
        drawLine(
            Color.White,
            Offset(padding, y),
            Offset(activeX, y),
            strokeWidth = 2.dp.toPx(),
            cap = StrokeCap.Round,
        )
        drawCircle(Color.White, radius = 4.dp.toPx(), center = Offset(activeX, y))
    }
}

/**
 * Shows the player with custom overlay controls. All remembered state is keyed on player, so
 * passing a different player resets it. With controlsEnabled false the overlay becomes one centred
 * play button and tapping the video toggles playback. onStart runs before playback is started from
 * this UI, and onSave, when given, adds a save action.
 */
@Composable
fun ReplicaVideoPlayer(
    player: Player,
    modifier: Modifier = Modifier,
    controlsEnabled: Boolean = true,
    onStart: (() -> Unit)? = null,
    onSave: (() -> Unit)? = null,
) {
    // Full screen, settings and visibility start closed or shown and reset whenever the player
    // instance changes.
    var fullscreen by remember(player) { mutableStateOf(false) }
    var settingsOpen by remember(player) { mutableStateOf(false) }
    var visible by remember(player) { mutableStateOf(true) }
    var playing by remember(player) { mutableStateOf(player.isPlaying) }
    var buffering by remember(player) {
        mutableStateOf(player.playbackState == Player.STATE_BUFFERING)
    }
    // Position and duration stay 0 until the polling loop fills them, and a duration of 0 disables
    // the seekbar.
    var position by remember(player) { mutableLongStateOf(0L) }
    var duration by remember(player) { mutableLongStateOf(0L) }
    // Starts muted only if the player's volume is exactly 0; after that it changes only through
    // the mute button here.
    var mutedContent by remember(player) { mutableStateOf(player.volume == 0f) }
    var cropToFill by remember(player) { mutableStateOf(false) }
    // While scrubbing, the seekbar and elapsed label show scrubPosition instead of the polled
    // position, so polling does not pull the thumb back mid-drag.
    var scrubbing by remember(player) { mutableStateOf(false) }
    var scrubPosition by remember(player) { mutableFloatStateOf(0f) }
    var playbackSpeed by remember(player) {
        mutableFloatStateOf(player.playbackParameters.speed)
    }

    // Each event also reveals the controls, which restarts the auto-hide timer. Removing the
    // listener on dispose stops a replaced or departed player from writing into this state.
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                playing = isPlaying
                visible = true
            }
            override fun onPlaybackStateChanged(playbackState: Int) {
                buffering = playbackState == Player.STATE_BUFFERING
                visible = true
            }
        }
        player.addListener(listener)
        onDispose { player.removeListener(listener) }
    }
    // Position is not pushed by the listener, so it is polled while composed. An unknown duration,
    // which Media3 reports as a negative constant, clamps to 0.
    LaunchedEffect(player) {
        while (true) {
            position = player.currentPosition.coerceAtLeast(0L)
            duration = player.duration.coerceAtLeast(0L)
            delay(250)
        }
    }
    // Any change to these keys cancels the pending delay and re-checks the condition. Controls
    // hide only after 3.5 s of continuous playing with no scrub and no settings dialog, so pausing
    // at 3 s keeps them shown.
    LaunchedEffect(visible, playing, scrubbing, settingsOpen) {
        if (visible && playing && !scrubbing && !settingsOpen) {
            delay(3500)
            visible = false
        }
    }

    // Toggles playback; an ended video restarts from the beginning.
    fun play() {
        if (player.isPlaying) player.pause() else {
            onStart?.invoke()
            // An ended player stays at its end if play() is called alone, so it is first rewound
            // to 0.
            if (player.playbackState == Player.STATE_ENDED) player.seekTo(0)
            player.play()
        }
        // Toggling always reveals the controls, which re-arms the auto-hide when playback starts.
        visible = true
    }

    // Builds the video area plus overlay. It is called either inline or inside the Dialog, never
    // both in one composition, so only one PlayerView shows the player at a time.
    @Composable
    fun surface(areaModifier: Modifier) {
        val radius = if (fullscreen) 0.dp else 18.dp
        BoxWithConstraints(
            areaModifier
                .clip(RoundedCornerShape(radius))
                .background(Color.Black),
        ) {
            // A surface at least 600 dp wide gets wider padding and text labels beside the
            // actions.
            val wide = maxWidth >= 600.dp
            // update reapplies the player, resize mode and keepScreenOn whenever cropToFill or
            // playing changes, so the screen stays on only while playing. onRelease detaches the
            // player when the view leaves composition.
            AndroidView(
                factory = { context ->
                    PlayerView(context).apply {
                        this.player = player
                        useController = false
                    }
                },
                update = {
                    it.player = player
                    it.useController = false
                    it.resizeMode = if (cropToFill) {
                        AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                    } else {
                        AspectRatioFrameLayout.RESIZE_MODE_FIT
                    }
                    it.keepScreenOn = playing
                },
                onRelease = { it.player = null },
                modifier = Modifier.fillMaxSize(),
            )
            // This transparent layer catches taps on the video. It sits above the PlayerView and
            // below the controls, which come later and keep their own clicks.
            Box(
                Modifier
                    .fillMaxSize()
                    .clickable {
                        if (controlsEnabled) visible = !visible
                        else play()
                    },
            )
            // The spinner shows while buffering whether or not the overlay is visible.
            if (buffering) CircularProgressIndicator(
                Modifier.size(30.dp).align(Alignment.Center),
                color = Color.White,
                strokeWidth = 2.dp,
            )
            // Without controls there is no seekbar or timer, only the centred play button.
            if (!controlsEnabled) {
                FilledTonalIconButton(
                    onClick = { play() },
                    Modifier.size(52.dp).align(Alignment.Center),
                    shape = CircleShape,
                    colors = IconButtonDefaults.filledTonalIconButtonColors(
                        containerColor = Color.Black.copy(alpha = 0.5f),
                        contentColor = Color.White,
                    ),
                ) { Icon(PhIcons.regular.playArrow, "Play") }
            } else if (visible) Column(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xE6101727))))
                    .padding(horizontal = if (wide) 22.dp else 12.dp, vertical = 10.dp),
            ) {
                // Example: position 30000 and duration 120000 give 0.25; before the duration is
                // known the bar shows 0.
                val progressValue = if (scrubbing) scrubPosition
                else if (duration > 0) position.toFloat() / duration else 0f
                VideoSeekbar(
                    value = progressValue,
                    enabled = duration > 0,
                    change = { scrubbing = true; scrubPosition = it },
                    finish = { player.seekTo((scrubPosition * duration).toLong()); scrubbing = false },
                )
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top) {
                    // While scrubbing the elapsed label follows the thumb, e.g. 0.25 × 120000
                    // shows 0:30.
                    Text(videoTime(if (scrubbing) (duration * scrubPosition).toLong() else position),
                        color = Color.White, style = MaterialTheme.typography.labelSmall)
                    Text(videoTime(duration), color = Color.White.copy(alpha = 0.8f),
                        style = MaterialTheme.typography.labelSmall)
                }
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    @Composable
                    fun action(icon: ImageVector, label: String, click: () -> Unit) {
                        IconButton(onClick = click, modifier = Modifier.size(40.dp)) {
                            Icon(icon, label, Modifier.size(22.dp), Color.White)
                        }
                    }
                    // The save action and its label appear only when onSave is given.
                    if (onSave != null) {
                        action(PhIcons.regular.download, "Save video", onSave)
                        if (wide) Text("Download", color = Color.White,
                            style = MaterialTheme.typography.labelSmall)
                    }
                    action(PhIcons.regular.settings, "Playback settings") { settingsOpen = true }
                    if (wide) Text("Settings", color = Color.White,
                        style = MaterialTheme.typography.labelSmall)
                    Spacer(Modifier.weight(1f))
                    // With a known duration the target goes through videoSeekTarget; otherwise it
                    // is only kept from going below 0.
                    action(PhIcons.regular.replay, "Back 10 seconds") {
                        player.seekTo(
                            if (duration > 0) videoSeekTarget(position, -10_000L, duration)
                            else (position - 10_000L).coerceAtLeast(0L),
                        )
                    }
                    FilledTonalIconButton(
                        onClick = { play() },
                        modifier = Modifier.size(44.dp),
                        shape = CircleShape,
                        colors = IconButtonDefaults.filledTonalIconButtonColors(
                            containerColor = Color.White.copy(alpha = 0.18f),
                            contentColor = Color.White,
                        ),
                    ) {
                        Icon(
                            if (playing) PhIcons.regular.pause else PhIcons.regular.playArrow,
                            if (playing) "Pause" else "Play",
                        )
                    }
                    // With a known duration the target is clamped at the end; otherwise 10 s is
                    // added without an upper bound.
                    action(PhIcons.regular.forward, "Forward 10 seconds") {
                        player.seekTo(
                            if (duration > 0) videoSeekTarget(position, 10_000L, duration)
                            else position + 10_000L,
                        )
                    }
                    Spacer(Modifier.weight(1f))
                    action(
                        if (mutedContent) PhIcons.regular.volumeOff else PhIcons.regular.volumeUp,
                        if (mutedContent) "Unmute" else "Mute",
                    ) {
                        // Volume switches between 0 and full 1, so an earlier partial volume is
                        // not restored on unmute.
                        mutedContent = !mutedContent
                        player.volume = if (mutedContent) 0f else 1f
                    }
                    if (wide) Text("Volume", color = Color.White,
                        style = MaterialTheme.typography.labelSmall)
                    action(
                        if (fullscreen) PhIcons.regular.close else PhIcons.regular.openInFull,
                        if (fullscreen) "Exit fullscreen" else "Fullscreen",
                    ) {
                        // Flipping fullscreen moves the surface between the inline slot and the
                        // Dialog below, and keeps the controls shown.
                        fullscreen = !fullscreen
                        visible = true
                    }
                    if (wide) Text("Fullscreen", color = Color.White,
                        style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }

    // Inline mode uses the caller's modifier. In full screen the inline slot keeps its size as a
    // black box with an exit button, while the Dialog hosts the real surface.
    if (!fullscreen) {
        surface(modifier)
    } else {
        Box(modifier.background(Color.Black), contentAlignment = Alignment.Center) {
            IconButton(onClick = { fullscreen = false }) { Icon(PhIcons.regular.minimize, "Exit") }
        }
        // Turning off the platform default width and decorFitsSystemWindows lets the surface span
        // the screen, and systemBarsPadding keeps the controls clear of the bars. Dismissing the
        // dialog, e.g. with back, exits full screen and shows the controls.
        Dialog(
            onDismissRequest = { fullscreen = false; visible = true },
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false,
            ),
        ) {
            surface(Modifier.fillMaxSize().systemBarsPadding())
        }
    }

    // settingsOpen is an auto-hide key, so the controls stay visible while this dialog is open.
    if (settingsOpen) AlertDialog(
        onDismissRequest = { settingsOpen = false },
        confirmButton = { TextButton({ settingsOpen = false }) { Text("Done") } },
        title = { Text("Playback settings") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start) {
                Text("Playback speed", style = MaterialTheme.typography.labelLarge)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top) {
                    // A chip is selected by exact float equality with playbackSpeed, which starts
                    // from the player's own speed; a speed not in this list leaves no chip
                    // selected.
                    listOf(0.75f, 1f, 1.25f, 1.5f).forEach { speed ->
                        FilterChip(
                            selected = playbackSpeed == speed,
                            onClick = {
                                playbackSpeed = speed
                                player.setPlaybackSpeed(speed)
                            },
                            label = { Text("${speed}×") },
                        )
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Fill frame", modifier = Modifier.weight(1f))
                    // cropToFill switches the PlayerView resize mode between fit and zoom through
                    // the AndroidView update block.
                    Switch(checked = cropToFill, onCheckedChange = { cropToFill = it })
                }
            }
        },
    )
}
