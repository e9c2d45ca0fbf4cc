/*
 * Lets the user choose a sub-range of a video, held as a start and a length in milliseconds, and
 * previews it. The caller owns the range: drags, accessibility actions and the nudge buttons each
 * compute a new pair and report it through change, and the result returns as start and length on
 * the next composition. Drags use nearestTrimHandle to pick a handle and selectedVideoRange to
 * clamp the result. Thumbnails are extracted off the main thread and recycled when replaced, and
 * the per-uri ExoPlayer is reloaded with a clipped item after each change and released on
 * disposal.
 */
package tz.co.julio.replica

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import tz.co.julio.replica.media.ReplicaVideoPlayer

/**
 * Clamps a requested from/to pair to a range of at least one second, within the video and at most
 * limit long, and returns it as start to length. When the span exceeds limit, the edge that did
 * not move follows the one that did. With total 10000 and limit 3000: from 2000, to 8000, oldStart
 * 5000 moves the start, so end becomes 5000 and the result is (2000, 3000). With from 5000, to
 * 9500, oldStart 5000 the end moved, so start becomes 6500 and the result is (6500, 3000).
 */
internal fun selectedVideoRange(from: Long, to: Long, total: Long, limit: Long, oldStart: Long): Pair<Long, Long> {
    val minimum = 1_000L
    // The start stays at least one second before the end of the video, so the minimum-length end
    // below still fits.
    var start = from.coerceIn(0, (total - minimum).coerceAtLeast(0))
    val requestedEnd = to.coerceIn(start + minimum, total)
    var end = requestedEnd
    if (end - start > limit) {
        if (start != oldStart) end = (start + limit)
        else start = (end - limit).coerceAtLeast(0)
    }
    return start to end - start
}

/**
 * Returns true when the normalized position lies closer to the start edge than to the end edge.
 * Ties count as the start. With start 2000, length 3000 and total 10000 the edges sit at 0.2 and
 * 0.5, so a position of 0.3 returns true.
 */
internal fun nearestTrimHandle(position: Float, start: Long, length: Long, total: Long): Boolean {
    val startPosition = start.toFloat() / total.toFloat()
    val endPosition = (start + length).toFloat() / total.toFloat()
    return abs(position - startPosition) <= abs(position - endPosition)
}

// Only six small frames are extracted for the trim strip. The selected clip is sent to ExoPlayer
// after a short pause, so dragging does not reload the player for every move.
@Composable
internal fun StatusVideoPicker(
    uri: Uri,
    total: Long,
    start: Long,
    length: Long,
    limit: Long,
    model: InboxModel,
    change: (Long, Long) -> Unit,
) {
    // Newest values for callbacks that outlive the composition they were created in.
    val currentStart by rememberUpdatedState(start)
    val currentLength by rememberUpdatedState(length)
    val changeRange by rememberUpdatedState(change)
    // Keyed on uri, so a new video builds a new player and the DisposableEffect below releases the
    // old one.
    val player = remember(uri) { ExoPlayer.Builder(model.app).build() }
    var frames by remember(uri) { mutableStateOf<List<Bitmap>>(emptyList()) }
    DisposableEffect(player) { onDispose { player.release() } }
    LaunchedEffect(uri, total) {
        // getScaledFrameAtTime needs API 27, so on older devices the strip stays empty.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) return@LaunchedEffect
        frames = withContext(Dispatchers.IO) {
            val retriever = MediaMetadataRetriever()
            val extracted = mutableListOf<Bitmap>()
            try {
                retriever.setDataSource(model.app, uri)
                // Frames are sampled at 0/6 to 5/6 of the duration, in microseconds. For a 12000
                // ms video, index 3 asks for 6,000,000 µs. Null frames are skipped, so the strip
                // may hold fewer than six images.
                repeat(6) { index ->
                    ensureActive()
                    val frame = retriever.getScaledFrameAtTime(total * 1_000 * index / 6, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 160, 96)
                    if (frame != null) extracted += frame
                }
            } catch (shutdown: CancellationException) {
                extracted.forEach { it.recycle() }
                throw shutdown
            } catch (e: Exception) {
                extracted.forEach { it.recycle() }
                return@withContext emptyList()
            } finally {
                retriever.release()
            }
            extracted
        }
    }
    // owned captures the list this effect was started for, so replacing frames or leaving
    // composition recycles exactly the previous bitmaps and not the new ones.
    DisposableEffect(frames) {
        val owned = frames
        onDispose { owned.forEach(Bitmap::recycle) }
    }
    // Any new start or length cancels this coroutine during the 150 ms delay, so only a range that
    // stays unchanged that long is loaded into the player.
    LaunchedEffect(uri, start, length) {
        delay(150)
        player.pause()
        // The clipping window is start to start + length in milliseconds, so playback covers only
        // the selected segment.
        player.setMediaItem(MediaItem.Builder().setUri(uri).setClippingConfiguration(MediaItem.ClippingConfiguration.Builder().setStartPositionMs(start).setEndPositionMs(start + length).build()).build())
        player.prepare()
    }
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        ReplicaVideoPlayer(
            player = player,
            modifier = Modifier
                .fillMaxWidth()
                .height(220.dp)
                .clip(RoundedCornerShape(18.dp)),
        )
        Text(copyText("Choose the video segment"), style = MaterialTheme.typography.titleSmall)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text("${audioTime(start)} – ${audioTime(start + length)}", style = MaterialTheme.typography.labelLarge)
            Text("${audioTime(limit)} max", style = MaterialTheme.typography.labelMedium)
        }
        Box(
            Modifier
                .fillMaxWidth()
                .height(80.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.TopStart,
        ) {
            Row(Modifier.fillMaxSize()) {
                frames.forEach {
                    Image(
                        it.asImageBitmap(),
                        null,
                        Modifier.weight(1f).fillMaxHeight(),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
            val primary = MaterialTheme.colorScheme.primary
            // One canvas draws the selection over the thumbnail strip and receives both the drag
            // and the accessibility input.
            Canvas(
                Modifier
                    .fillMaxSize()
                    .semantics {
                        contentDescription = "Video trim: ${audioTime(start)} to ${audioTime(start + length)}"
                        customActions = listOf(
                            CustomAccessibilityAction("Shorten clip by one second") {
                                // Refuses to go below one second, the same minimum
                                // selectedVideoRange keeps.
                                if (currentLength <= 1_000L) return@CustomAccessibilityAction false
                                changeRange(currentStart, currentLength - 1_000)
                                true
                            },
                            CustomAccessibilityAction("Extend clip by one second") {
                                if (currentLength >= limit || currentStart + currentLength >= total) {
                                    return@CustomAccessibilityAction false
                                }
                                // Growth is capped by both limit and the time left after the
                                // start. With start 8000, length 1500, total 10000 and limit 3000
                                // the length becomes 2000, not 2500.
                                changeRange(currentStart, (currentLength + 1_000).coerceAtMost(limit.coerceAtMost(total - currentStart)))
                                true
                            },
                        )
                    }
                    .pointerInput(uri, total, limit) {
                        // Which handle the current drag moves, chosen when the drag starts.
                        var dragStartedAtLeadingHandle = true
                        // Converts a touch x to milliseconds and moves only the chosen edge,
                        // passing currentStart as oldStart. A leading drag therefore pushes the
                        // end along when it exceeds limit, and a trailing drag pulls the start
                        // along.
                        fun changeFromPosition(x: Float) {
                            val clipped = (x / size.width).coerceIn(0f, 1f)
                            val ms = (total * clipped).toLong()
                            val range = if (dragStartedAtLeadingHandle) {
                                selectedVideoRange(ms, currentStart + currentLength, total, limit, currentStart)
                            } else {
                                selectedVideoRange(currentStart, ms, total, limit, currentStart)
                            }
                            changeRange(range.first, range.second)
                        }
                        detectDragGestures(
                            onDragStart = { point ->
                                dragStartedAtLeadingHandle = nearestTrimHandle(
                                    position = point.x / size.width,
                                    start = currentStart,
                                    length = currentLength,
                                    total = total,
                                )
                                changeFromPosition(point.x)
                            },
                            onDrag = { consumedChange, _ -> consumedChange.consume(); changeFromPosition(consumedChange.position.x) },
                        )
                    },
            ) {
                // Edges in pixels from the ratio of time to duration. On a 600 px canvas with
                // total 10000, start 2000 and length 3000, left is 120 and right is 300.
                val left = size.width * start / total
                val right = size.width * (start + length) / total
                val dim = Color.Black.copy(alpha = .55f)
                drawRect(dim, Offset.Zero, Size(left, size.height))
                drawRect(dim, Offset(right, 0f), Size(size.width - right, size.height))
                // The outline is inset 2 dp vertically and kept at least 1 px wide so it stays
                // visible for a very short selection.
                drawRect(primary, Offset(left, 2.dp.toPx()), Size((right - left).coerceAtLeast(1f), size.height - 4.dp.toPx()), style = Stroke(3.dp.toPx()))
                listOf(left, right).forEach { x ->
                    val px = x.coerceIn(8.dp.toPx(), size.width - 8.dp.toPx())
                    drawRoundRect(primary, Offset(px - 8.dp.toPx(), 0f), Size(16.dp.toPx(), size.height), cornerRadius = CornerRadius(5.dp.toPx()))
                    drawLine(Color.White, Offset(px, size.height * .32f), Offset(px, size.height * .68f), 2.dp.toPx())
                }
            }
        }
        // Time axis under the strip: start, midpoint and full duration.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("0:00", style = MaterialTheme.typography.labelSmall)
            Text(audioTime(total / 2), style = MaterialTheme.typography.labelSmall)
            Text(audioTime(total), style = MaterialTheme.typography.labelSmall)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The nudge buttons shift the whole window by one second and keep its length. The
            // minus button stops at zero.
            TextButton(
                onClick = { change((start - 1_000).coerceAtLeast(0), length) },
                enabled = start > 0,
            ) { Text("−") }
            TextButton(
                onClick = { change((start + 1_000).coerceAtMost(total - length), length) },
                enabled = start + length < total,
            ) { Text("+") }
        }
        Text(copyText("Only this segment is shared. Keep Ciao open while preparing it."), style = MaterialTheme.typography.bodySmall)
    }
}
