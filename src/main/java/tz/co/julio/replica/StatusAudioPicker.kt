/*
 * Lets the user choose a fixed-length segment of an audio file and preview it with an ExoPlayer.
 * The slider moves the segment start and the chips set its length. Both only report the new values
 * through change, and the caller passes them back in, which reloads a clipped media item. The
 * player is built per uri and released when the composable leaves or the uri changes. Chat mode
 * lowers the minimum duration and offers longer lengths.
 */
package tz.co.julio.replica

import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay

@Composable fun StatusAudioPicker(uri: Uri, duration: Long, start: Long, length: Long, model: InboxModel, change: (Long, Long) -> Unit, remove: () -> Unit, chat: Boolean = false) {
    // total sets a floor on the duration: 1 000 ms in chat, 5 000 ms otherwise, so a 3 000 ms file
    // counts as 5 000 ms outside chat. A new player is built only when uri changes.
    val total = duration.coerceAtLeast(if (chat) 1_000 else 5_000); val player = remember(uri) { ExoPlayer.Builder(model.app).build() }
    // Pausing and releasing on dispose keeps a replaced or dropped player from holding its
    // resources.
    PlaybackTone(player, model.app.session.audioProfile); DisposableEffect(player) { onDispose { player.pause(); player.release() } }
    // Short delay debounces rapid segment changes before the clip is reloaded
    LaunchedEffect(uri, start, length) { delay(150); player.pause(); player.setMediaItem(MediaItem.Builder().setUri(uri).setClippingConfiguration(MediaItem.ClippingConfiguration.Builder().setStartPositionMs(start).setEndPositionMs((start + length).coerceAtMost(total)).build()).build()); player.prepare() }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(copyText("Choose the audio segment"), style = MaterialTheme.typography.titleSmall)
        Text("${audioTime(start)} – ${audioTime(start + length)}", style = MaterialTheme.typography.labelMedium)
        val primary = MaterialTheme.colorScheme.primary; val inactive = MaterialTheme.colorScheme.outlineVariant
        // The slider covers only start values that keep the segment inside total. coerceAtLeast(1)
        // avoids an empty range and division by zero when length equals total, and the slider is
        // then disabled. The filled track is start divided by that range: with total 20 000,
        // length 5 000 and start 7 500, half is filled.
        Slider(start.toFloat(), { change(it.toLong(), length) }, valueRange = 0f..(total - length).coerceAtLeast(1).toFloat(), enabled = total > length, thumb = { Box(Modifier.size(22.dp).background(primary, CircleShape)) }, track = { Canvas(Modifier.fillMaxWidth().height(4.dp)) { drawLine(inactive, Offset(0f, size.height / 2), Offset(size.width, size.height / 2), 4.dp.toPx(), cap = StrokeCap.Round); drawLine(primary, Offset(0f, size.height / 2), Offset(size.width * start / (total - length).coerceAtLeast(1), size.height / 2), 4.dp.toPx(), cap = StrokeCap.Round) } })
        // Only lengths that fit in total are offered, so a total of 10 000 outside chat gives 5
        // and 8.
        val options = (if (chat) listOf(1, 5, 15, 30, 60, 90) else listOf(5, 8, 12, 15)).filter { it * 1_000 <= total }
        // Choosing a length pulls start back so the segment still ends within total: with total 10
        // 000 and start 6 000, choosing 8 s gives start 2 000. In chat, 60 shows as "1:00".
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { items(options) { second -> val ms = second * 1_000L; FilterChip(length == ms, { change(minOf(start, total - ms).coerceAtLeast(0), ms) }, { Text(if (chat && second >= 60) "${second / 60}:00" else "${second}s") }) } }
        // Remove pauses playback before handing control to the caller.
        AudioPlaybackControls(player, Modifier, true); TextButton(onClick = { player.pause(); remove() }) { Text("Remove") }
        Text(copyText(if (chat) "Only the selected audio segment is attached." else "Only this segment is shared. Audio stops at the next update."), style = MaterialTheme.typography.bodySmall)
    }
}
