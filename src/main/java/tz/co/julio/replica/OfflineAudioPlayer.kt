/*
 * Plays a voice message that is loaded only after a tap, or at once when playOnLoad is set. Until
 * a Uri arrives it shows a play, spinner or retry button beside an empty waveform, with any load
 * error below it. Once the Uri resolves, one ExoPlayer is built for it and starts playing. The
 * player pauses when the lifecycle stops, and it is released together with the retained file when
 * it leaves composition.
 */
package tz.co.julio.replica

import android.net.Uri
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import java.util.concurrent.CancellationException

@Composable
fun OfflineAudioPlayer(url: String, model: InboxModel, playOnLoad: Boolean = false) {
    var source by remember(url) { mutableStateOf<Uri?>(null) }
    var error by remember(url) { mutableStateOf<String?>(null) }
    // Bumped on every tap so the load effect runs again, also after a failure.
    var attempt by remember { mutableIntStateOf(0) }
    // Starts as playOnLoad and resets for each url, and the load effect does nothing until this is
    // true.
    var requested by remember(url) { mutableStateOf(playOnLoad) }

    LaunchedEffect(url, attempt, requested) {
        if (requested) {
            // Clearing the error first brings the spinner back while a retry runs.
            error = null
            runCatching { model.app.audio.playable(url) }
                .onSuccess { source = it }
                .onFailure {
                    // Rethrown so that cancellation from a key change or from leaving composition
                    // ends the coroutine instead of showing up as an error message.
                    if (it is CancellationException) throw it
                    error = userMessage(it)
                }
        }
    }
    val current = source
    if (current == null) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton({ requested = true; attempt += 1 }) {
                // Before any request the icon is PlayArrow, and after a failure it is Refresh.
                if (requested && error == null) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                else Icon(if (error == null) PhIcons.Default.PlayArrow else PhIcons.Default.Refresh, copyText("Play voice message"))
            }
            VoiceWaveform(0f, Modifier.weight(1f)) { requested = true; attempt += 1 }
        }
        error?.let { Text(it, style = MaterialTheme.typography.labelSmall) }
        // Returning here keeps the player setup below from running without a source.
        return
    }
    // Keyed on the Uri, so recompositions reuse one player and a new Uri builds a fresh player.
    val player = remember(current) {
        ExoPlayer.Builder(model.app).build().apply {
            setMediaItem(MediaItem.fromUri(current))
            prepare()
            playWhenReady = true
        }
    }
    PlaybackTone(player, model.app.session.audioProfile)
    val lifecycle = LocalLifecycleOwner.current
    DisposableEffect(player, lifecycle) {
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP) player.pause() }
        lifecycle.lifecycle.addObserver(observer)
        // The observer is removed before release, so a later ON_STOP never pauses a released
        // player.
        onDispose { lifecycle.lifecycle.removeObserver(observer); player.release(); RetainedFiles.release(model.app, source) }
    }
    AudioPlaybackControls(player)
}
