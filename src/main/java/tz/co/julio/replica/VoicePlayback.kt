/*
 * Voice message playback UI built on a Media3 ExoPlayer. VoiceDraft creates and prepares a player
 * for a recorded URI, hands it to AudioPlaybackControls, and releases it when it leaves
 * composition. AudioPlaybackControls copies the player's state into Compose state through a
 * Player.Listener, polls the position while playing, and pauses the player when the lifecycle
 * stops or the controls are disposed. The controls draw an inline row plus an optional bottom
 * sheet, and both use VoiceWaveform and the two formatting helpers above it.
 */
package tz.co.julio.replica

import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Negative input is clamped to zero and the leftover milliseconds are dropped by integer division,
 * so 125_400 becomes 125 seconds, shown as "2:05". Minutes never roll over into hours: 3_700_000
 * gives "61:40".
 */
internal fun audioTime(milliseconds: Long): String {
    val seconds = max(milliseconds, 0L) / 1_000L
    return "%d:%02d".format(seconds / 60, seconds % 60)
}

/**
 * A zero or negative duration returns 0 so nothing is divided by zero. Otherwise the ratio is
 * clamped to 0..1, so 30_000 of 120_000 gives 0.25, and a position past the end gives 1.
 */
internal fun audioFraction(position: Long, duration: Long): Float =
    if (duration <= 0L) 0f else (position.toFloat() / duration.toFloat()).coerceIn(0f, 1f)

@Composable
fun VoiceWaveform(
    progress: Float,
    modifier: Modifier = Modifier,
    onSeek: (Float) -> Unit = {},
) {
    val active = MaterialTheme.colorScheme.primary
    val inactive = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.25f)
    // pointerInput below is keyed on Unit and is never restarted, so it reads the latest onSeek
    // through this holder rather than the lambda from the first composition.
    val currentOnSeek by rememberUpdatedState(onSeek)
    Canvas(
        modifier = modifier
            .height(46.dp)
            .pointerInput(Unit) {
                // A tap's x divided by the canvas width becomes the seek fraction. For example, a
                // tap at 150 px on a 300 px canvas gives 0.5.
                detectTapGestures { offset ->
                    currentOnSeek((offset.x / size.width).coerceIn(0f, 1f))
                }
            },
    ) {
        // Each bar sits at the centre of its slot. With a 400 px width, spacing is 10, bar 0 is
        // drawn at x = 5 and bar 39 at x = 395.
        val bars = 40
        val spacing = size.width / bars
        repeat(bars) { index ->
            // Fixed pseudo-random bar heights derived from the bar index.
            val raw = abs(sin(index * 0.73f) * cos(index * 0.23f))
            // raw is between 0 and 1, so every bar is between 15% and 90% of the canvas height,
            // and it is centred vertically.
            val height = size.height * (0.15f + raw * 0.75f)
            val x = spacing * (index + 0.5f)
            // A bar counts as played when its centre fraction is at or below progress. At progress
            // 0.5, bar 19 (19.5/40 = 0.4875) is active and bar 20 (0.5125) is not. The stroke is
            // capped at 40% of the spacing so bars on narrow canvases don't merge.
            drawLine(
                color = if ((index + 0.5f) / bars <= progress) active else inactive,
                start = Offset(x, (size.height - height) / 2f),
                end = Offset(x, (size.height + height) / 2f),
                strokeWidth = min(3.dp.toPx(), spacing * 0.4f),
                cap = StrokeCap.Round,
            )
        }
    }
}

@Composable
fun AudioPlaybackControls(
    player: ExoPlayer,
    modifier: Modifier = Modifier,
    expanded: Boolean = false,
    openOnLoad: Boolean = false,
) {
    // All state is keyed on player, so passing a different player starts from fresh values. The
    // sheet starts open when openOnLoad is true.
    var playing by remember(player) { mutableStateOf(player.isPlaying) }
    var position by remember(player) { mutableLongStateOf(0L) }
    var duration by remember(player) { mutableLongStateOf(0L) }
    var buffering by remember(player) { mutableStateOf(false) }
    var failed by remember(player) { mutableStateOf(false) }
    var sheetVisible by remember(player) { mutableStateOf(openOnLoad) }
    val lifecycleOwner = LocalLifecycleOwner.current

    DisposableEffect(player, lifecycleOwner) {
        // Negative positions and durations are clamped to zero; Media3 reports an unknown duration
        // as a negative constant, and this turns it into 0.
        fun update() {
            playing = player.isPlaying
            position = max(player.currentPosition, 0L)
            duration = max(player.duration, 0L)
            buffering = player.playbackState == Player.STATE_BUFFERING
        }
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) { playing = isPlaying }
            override fun onPlaybackStateChanged(playbackState: Int) {
                update()
                // failed is cleared only once the player reaches READY or ENDED, so the retry icon
                // and error text stay up while a retry is still buffering.
                if (playbackState == Player.STATE_READY || playbackState == Player.STATE_ENDED) failed = false
            }
            override fun onPlayerError(error: PlaybackException) { failed = true }
        }
        // Pausing on ON_STOP stops the audio when the screen is no longer visible.
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) player.pause()
        }
        player.addListener(listener)
        lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
        // Called once after registering, so a player that was already prepared or playing before
        // composition is shown correctly.
        update()
        // The player is paused but not released here; releasing it is left to whoever created it,
        // as VoiceDraft does.
        onDispose {
            player.removeListener(listener)
            lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
            player.pause()
        }
    }

    // The listener gives no steady position updates, so this loop samples the position every 200
    // ms. It is relaunched whenever playing changes and exits once playing is false.
    LaunchedEffect(player, playing) {
        while (playing) {
            position = max(player.currentPosition, 0L)
            delay(200L)
        }
    }

    // If playback failed, the player is re-prepared and then played. If it is playing, it is only
    // paused. If it has ended, it is rewound to 0 before playing again.
    fun togglePlayback() {
        if (failed) {
            failed = false
            player.prepare()
        } else if (player.isPlaying) {
            player.pause()
            return
        } else if (player.playbackState == Player.STATE_ENDED) {
            player.seekTo(0L)
        }
        player.play()
    }

    Column(modifier = modifier.widthIn(min = 200.dp).fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Outside expanded mode, the play tap also opens the sheet.
            IconButton(onClick = {
                togglePlayback()
                if (!expanded) sheetVisible = true
            }) {
                if (buffering) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                } else {
                    Icon(
                        if (failed) PhIcons.Default.Refresh
                        else if (playing) PhIcons.Default.Pause
                        else PhIcons.Default.PlayArrow,
                        copyText(if (playing) "Pause voice message" else "Play voice message"),
                    )
                }
            }
            val progress = audioFraction(position, duration)
            VoiceWaveform(
                progress = progress,
                modifier = Modifier.weight(1f),
                onSeek = { fraction ->
                    if (duration > 0L) {
                        player.seekTo((duration * fraction).toLong())
                        position = player.currentPosition
                    }
                },
            )
            // Shows elapsed time while playing and the total length otherwise.
            Text(
                audioTime(if (playing) position else duration),
                modifier = Modifier.padding(start = 8.dp),
                style = MaterialTheme.typography.labelSmall,
            )
            if (!expanded) {
                IconButton(
                    onClick = { sheetVisible = true },
                    modifier = Modifier.size(32.dp),
                ) { Icon(PhIcons.Regular.ArrowsOutSimple, copyText("Expand voice message")) }
            }
        }
        if (failed) {
            Text(
                copyText("Audio could not play. Tap to retry."),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }

    // The sheet repeats the same state and seeking in a larger layout. Dismissing it or pressing
    // Done only hides it; playback is left as it is.
    if (sheetVisible) {
        StableBottomSheet(onDismissRequest = { sheetVisible = false }) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 32.dp, vertical = 24.dp)
                    .navigationBarsPadding(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(22.dp),
            ) {
                Box(
                    modifier = Modifier.size(116.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    val container = MaterialTheme.colorScheme.primaryContainer
                    Canvas(Modifier.fillMaxSize()) {
                        drawCircle(container.copy(alpha = .18f))
                        drawCircle(container.copy(alpha = .6f), radius = min(size.width, size.height) * .41f)
                    }
                    Icon(
                        PhIcons.Regular.Mic,
                        contentDescription = null,
                        modifier = Modifier.size(42.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                }
                // Elapsed and total time are shown together, for example "0:15 / 1:00".
                Text("${audioTime(position)} / ${audioTime(duration)}", style = MaterialTheme.typography.titleMedium)
                VoiceWaveform(
                    progress = audioFraction(position, duration),
                    modifier = Modifier.fillMaxWidth(),
                    onSeek = { fraction ->
                        if (duration > 0L) {
                            player.seekTo((duration * fraction).toLong())
                            position = player.currentPosition
                        }
                    },
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(onClick = { player.seekTo(0L) }) {
                        Text("1.0×", fontWeight = FontWeight.Bold)
                    }
                    // Here togglePlayback is called directly, so unlike the inline button it never
                    // changes sheetVisible.
                    Surface(
                        onClick = ::togglePlayback,
                        modifier = Modifier.size(62.dp),
                        shape = CircleShape,
                        color = MaterialTheme.colorScheme.primary,
                        contentColor = MaterialTheme.colorScheme.onPrimary,
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            if (buffering) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(22.dp),
                                    color = MaterialTheme.colorScheme.onPrimary,
                                    strokeWidth = 2.dp,
                                )
                            } else {
                                Icon(
                                    if (playing) PhIcons.Default.Pause else PhIcons.Default.PlayArrow,
                                    copyText(if (playing) "Pause" else "Play"),
                                    modifier = Modifier.size(32.dp),
                                )
                            }
                        }
                    }
                    TextButton(onClick = { sheetVisible = false }) { Text("Done") }
                }
            }
        }
    }
}

@Composable
fun VoiceDraft(uri: Uri, model: InboxModel, busy: Boolean, onSend: () -> Unit, onDiscard: () -> Unit) {
    // One player is built per URI and prepared at once, so its duration can be known before the
    // user presses play.
    val player = remember(uri) {
        ExoPlayer.Builder(model.app).build().apply {
            setMediaItem(MediaItem.fromUri(uri))
            prepare()
        }
    }
    PlaybackTone(player, model.app.session.audioProfile)
    // Keyed on player, so when the URI changes the previous player is released along with the old
    // effect.
    DisposableEffect(player) { onDispose { player.release() } }

    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        shape = MaterialTheme.shapes.large,
        shadowElevation = 3.dp,
    ) {
        Column(modifier = Modifier.padding(18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(PhIcons.Default.Mic, null, modifier = Modifier.size(34.dp), tint = MaterialTheme.colorScheme.primary)
            // expanded = true hides the expand button and keeps the play button from opening the
            // sheet.
            AudioPlaybackControls(player, expanded = true)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // Playback is paused before handing off to the callback. Both buttons are disabled
                // while busy, and Send shows a spinner instead of its icon.
                IconButton(onClick = { player.pause(); onDiscard() }, enabled = !busy) {
                    Icon(PhIcons.Default.Close, copyText("Close"))
                }
                FilledIconButton(onClick = { player.pause(); onSend() }, enabled = !busy) {
                    if (busy) CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                    else Icon(PhIcons.AutoMirrored.Filled.Send, copyText("Send"))
                }
            }
        }
    }
}
