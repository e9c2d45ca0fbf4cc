/*
 * Shows private chat media described by a JSONObject: a zoomable full-screen photo dialog, an
 * inline photo and an inline video. The photo loads bytes through model.app.media and hands them
 * to Coil; the video resolves a Uri from the local cache or the private media endpoint and plays
 * it in an ExoPlayer. Each reads preview_url, media_version, mime_type and ephemeral from the
 * file. Both report readiness through model.fadeMediaReady, and both offer Retry, which bumps an
 * attempt counter that restarts their load effect.
 */
package tz.co.julio.replica

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.ZoomOut
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import coil.compose.AsyncImage
import coil.compose.AsyncImagePainter
import coil.request.CachePolicy
import coil.request.ImageRequest
import kotlinx.coroutines.CancellationException
import org.json.JSONObject
import tz.co.julio.replica.media.ReplicaVideoPlayer

@Composable
fun FullScreenPhoto(file: JSONObject, model: InboxModel, dismiss: () -> Unit) {
    val id = file.optString("id")
    // Scale and offset are keyed on the file id, so opening another photo starts unzoomed and
    // centred. The viewport is not keyed because it is the dialog's own size.
    var scale by remember(id) { mutableFloatStateOf(1f) }
    var offset by remember(id) { mutableStateOf(Offset.Zero) }
    var viewport by remember { mutableStateOf(IntSize.Zero) }
    // Each gesture multiplies the zoom and clamps it to 1..4. Rotation is ignored.
    val gestures = rememberTransformableState { change, pan, _ ->
        scale = (scale * change).coerceIn(1f, 4f)
        val raw = offset + pan
        // Keep the pan within the edges of the zoomed image
        val maxX = viewport.width * (scale - 1f) / 2f
        val maxY = viewport.height * (scale - 1f) / 2f
        // At scale 1 the offset is forced to zero, so pinching back out also recentres the image.
        offset = if (scale <= 1f) Offset.Zero else Offset(raw.x.coerceIn(-maxX, maxX), raw.y.coerceIn(-maxY, maxY))
    }
    Dialog(
        onDismissRequest = dismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        BackHandler { dismiss() }
        // Records the box's pixel size, which the pan bounds in the gesture callback read.
        Box(Modifier.fillMaxSize().background(Color.Black).onSizeChanged { viewport = it }) {
            CachedPhoto(
                file,
                model,
                Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        scaleX = scale
                        scaleY = scale
                        translationX = offset.x
                        translationY = offset.y
                    }
                    .transformable(gestures),
                scale = ContentScale.Fit,
                alignment = Alignment.Center,
            )
            Row(
                Modifier
                    .align(Alignment.TopEnd)
                    .systemBarsPadding()
                    .padding(12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                MediaSaveButton(file, model)
                // The reset button is shown only while zoomed in, and it clears both zoom and pan.
                if (scale > 1f)
                    IconButton(onClick = { scale = 1f; offset = Offset.Zero }) {
                        Icon(Icons.Filled.ZoomOut, "Reset zoom")
                    }
                IconButton(onClick = dismiss) { Icon(Icons.Filled.Close, "Close") }
            }
        }
    }
}

@Composable
fun CachedPhoto(
    file: JSONObject,
    model: InboxModel,
    modifier: Modifier = Modifier,
    scale: ContentScale = ContentScale.Crop,
    alignment: Alignment = Alignment.TopCenter,
) {
    val path = file.optString("preview_url")
    val version = file.optString("media_version")
    val mime = file.optString("mime_type")
    // A missing valid_until becomes Long.MAX_VALUE, so such files never count as expired.
    val expiresAt = file.optLong("valid_until", Long.MAX_VALUE)
    // The key includes the user id and token, so a session change drops bytes loaded for the
    // previous one. The initial value comes from warmBytes only for non-ephemeral, unexpired
    // files; otherwise it is null and the spinner shows until the effect finishes.
    val warmed = remember(path, version, model.app.session.userId, model.app.session.token, expiresAt) {
        mutableStateOf(if (!file.optBoolean("ephemeral") && System.currentTimeMillis() < expiresAt) model.app.media.warmBytes(path, version) else null)
    }
    // This is the same state object as warmed, so the effect's result replaces the warm bytes.
    val bytes = warmed
    val failed = remember(path, version, model.app.session.userId) { mutableStateOf(false) }
    val attempt = remember { mutableIntStateOf(0) }
    // The effect reruns on each Retry because attempt is a key. It passes attempt > 0 to bytes,
    // which is true from the first retry on.
    LaunchedEffect(path, version, attempt.intValue, expiresAt, model.app.session.userId, model.app.session.token) {
        failed.value = false
        try {
            bytes.value = model.app.media.bytes(path, version, mime, file.optBoolean("ephemeral"), attempt.intValue > 0, expiresAt)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            failed.value = true
        }
    }
    Box(modifier, contentAlignment = Alignment.Center) {
        // The memory cache key joins user, path and version, so two users never share an entry.
        // Ephemeral photos skip the memory cache, and no photo goes to the disk cache.
        bytes.value?.let { value ->
            val request = ImageRequest.Builder(model.app).data(value)
                .memoryCacheKey("private-photo:${model.app.session.userId}:$path:$version")
                .memoryCachePolicy(if (file.optBoolean("ephemeral")) CachePolicy.DISABLED else CachePolicy.ENABLED)
                .diskCachePolicy(CachePolicy.DISABLED)
                .build()
            AsyncImage(
                request,
                "Photo",
                Modifier.fillMaxSize(),
                contentScale = scale,
                alignment = alignment,
                onSuccess = remember(model, file) {
                    { _: AsyncImagePainter.State.Success ->
                        model.fadeMediaReady(file.optInt("fade_message_id"), file.optString("id"))
                    }
                },
            )
        }
            ?: if (failed.value) TextButton(onClick = { attempt.intValue += 1 }) { Text("Retry") }
            else CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
    }
}

@OptIn(UnstableApi::class)
@Composable
fun CachedVideo(
    file: JSONObject,
    model: InboxModel,
    modifier: Modifier = Modifier.fillMaxWidth().height(220.dp),
    autoStart: Boolean = false,
    showPoster: Boolean = true,
    onSave: (() -> Unit)? = null,
) {
    val path = file.optString("preview_url")
    val version = file.optString("media_version")
    val mime = file.optString("mime_type")
    // Reading offline from collected state recomposes this view when connectivity changes, which
    // re-keys the source and the load effect.
    val offline by model.state.collectAsState()
    val offlineValue = offline.offline
    val token = model.app.session.token
    val owner = model.app.session.userId
    // The source is keyed on offline and token, so going offline or changing token discards the
    // resolved Uri and resolves it again.
    val source = remember(path, version, offlineValue, token) { mutableStateOf<Uri?>(null) }
    val failed = remember(path, version, offlineValue) { mutableStateOf(false) }
    val attempt = remember { mutableIntStateOf(0) }
    // requested starts from autoStart and resets when the path or version changes.
    var requested by remember(path, version) { mutableStateOf(autoStart) }
    // Ephemeral files, or views with showPoster false, show only a play button until tapped.
    // Returning early means nothing is resolved or fetched before that tap.
    if (!requested && (!showPoster || file.optBoolean("ephemeral"))) {
        Box(modifier.background(MaterialTheme.colorScheme.surfaceVariant), contentAlignment = Alignment.Center) {
            FilledTonalIconButton(onClick = { requested = true }) { Icon(Icons.Filled.PlayArrow, "Play video") }
        }
        return
    }
    LaunchedEffect(path, version, attempt.intValue, offlineValue, token) {
        failed.value = false
        try {
            // A locked client, a missing token or a cache owned by another session all fail the
            // load and show Retry.
            if (model.app.session.clientLocked || token == null || !model.app.session.cacheBelongsToSession(owner))
                throw IllegalStateException("Sign in again to play this video.")
            if (offlineValue && file.optBoolean("ephemeral"))
                throw IllegalStateException("Connect to view temporary media.")
            // Play from the local cache when offline or already cached, otherwise stream from the server
            source.value = if (offlineValue || (!file.optBoolean("ephemeral") && model.app.media.cached(path, version)))
                model.app.media.playable(path, version, mime)
            else Uri.parse(requireNotNull(model.api.privateMedia(path)).toString())
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            failed.value = true
        }
    }
    val videoUri = source.value
    // While the Uri is unresolved no player exists, because the early return keeps the player code
    // out of composition.
    if (videoUri == null) {
        Box(modifier, contentAlignment = Alignment.Center) {
            if (failed.value) TextButton(onClick = { attempt.intValue += 1 }) { Text("Retry") }
            else CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
        }
        return
    }
    // Once playback is requested online for a non-ephemeral file, retain is passed the path,
    // version and mime type.
    LaunchedEffect(path, version, requested) {
        if (requested && !offlineValue && !file.optBoolean("ephemeral"))
            model.app.mediaManager.retain(path, version, mime)
    }
    // The player is rebuilt when the Uri or token changes. The bearer header is sent only when
    // online. The buffer settings are a 3 s minimum, a 12 s maximum, 750 ms before starting and
    // 1500 ms after a rebuffer, capped at a 4 MiB target that takes priority over the time
    // thresholds.
    val player = remember(videoUri, token) {
        val context = model.app
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(
                    DefaultDataSource.Factory(
                        context,
                        OkHttpDataSource.Factory(model.api.client)
                            .setDefaultRequestProperties(
                                if (offlineValue) emptyMap() else mapOf("Authorization" to "Bearer $token")
                            )
                    )
                )
            )
            .setLoadControl(
                DefaultLoadControl.Builder()
                    .setBufferDurationsMs(3000, 12000, 750, 1500)
                    .setTargetBufferBytes(4 * 1024 * 1024)
                    .setPrioritizeTimeOverSizeThresholds(false)
                    .build()
            )
            .build()
            .apply {
                setMediaItem(MediaItem.fromUri(videoUri))
                prepare()
                // The player is prepared immediately but starts playing only once requested; the
                // effect below keeps this in sync after taps.
                playWhenReady = requested
            }
    }
    LaunchedEffect(player, requested) { player.playWhenReady = requested }
    PlaybackTone(player, model.app.session.audioProfile)
    val lifecycle = LocalLifecycleOwner.current
    // The player pauses when the lifecycle stops. Reaching STATE_READY reports readiness, and any
    // playback error flips failed. Disposal removes the observer and releases the player, which
    // also happens whenever the player key changes.
    DisposableEffect(player, lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) player.pause()
        }
        lifecycle.lifecycle.addObserver(observer)
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_READY) model.fadeMediaReady(file.optInt("fade_message_id"), file.optString("id"))
            }
            override fun onPlayerError(error: PlaybackException) {
                failed.value = true
            }
        }
        player.addListener(listener)
        onDispose {
            lifecycle.lifecycle.removeObserver(observer)
            player.pause()
            player.release()
        }
    }
    if (failed.value) Box(modifier, contentAlignment = Alignment.Center) {
        // Clearing the source makes the next composition return before the player code. This
        // disposes and releases the current player, while the attempt bump reruns the resolve
        // effect.
        TextButton(onClick = { source.value = null; attempt.intValue += 1 }) { Text("Retry") }
    }
        else ReplicaVideoPlayer(player, modifier, requested, { requested = true }, onSave)
}
