/*
 * Shows the app's pending media review as a full-screen dialog and turns the user's choices into
 * prepared copies. MediaReviewHost watches the queue's pending request and picks the photo or
 * video review from its mime type. Each request gets one busy flag, which disables the buttons,
 * blocks closing the dialog and is passed into the gesture and save helpers. The photo framing
 * uses one chain of math: reviewFrame gives the cover scale and the clamped pan, reviewOutputSize
 * sizes the result, and reviewMatrix draws the photo into a canvas of a given size.
 * prepareReviewedVideo wraps Media3's listener-driven export in a suspend call that can be
 * cancelled.
 */
package tz.co.julio.replica.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Paint
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.Effect
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.Transformer
import androidx.media3.ui.PlayerView
import coil.request.SuccessResult
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import tz.co.julio.replica.PhIcons
import tz.co.julio.replica.copyText
import tz.co.julio.replica.cropPanLimit
import tz.co.julio.replica.loadProfileImage

/**
 * Answers the app's media reviews while it is shown: the pending photo is framed, turned and zoomed,
 * the pending video trimmed, before the upload takes the prepared copy.
 */
@Composable
fun MediaReviewHost(queue: MediaReviewQueue) {
    // Marks the queue as answerable while this host is composed with it; the object returned here
    // is the effect's dispose handler when the host leaves or the queue changes.
    DisposableEffect(queue) {
        queue.available = true
        MediaReviewHostDisposable(queue)
    }
    // With nothing pending, the host draws nothing; each new request value recomposes from here.
    val request = queue.pending.collectAsState().value ?: return
    // The busy flag is made fresh for each request, so a new request never inherits work still
    // marked busy from the last one.
    val busy = remember(request) { mutableStateOf(false) }
    // Keying on the request clears every value remembered below, such as the decoded photo, zoom,
    // pan and video player, whenever a different request arrives.
    key(request) {
        // Back or an outside tap cancels the request only while no rotation, save or export is
        // running. Without the platform default width, the Surface can fill the whole screen.
        Dialog({ if (!busy.value) queue.cancel() }, DialogProperties(usePlatformDefaultWidth = false)) {
            Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
                Column(Modifier.fillMaxSize().systemBarsPadding().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Only a mime type starting with "video/" goes to trimming; every other value,
                    // including an empty one, goes to photo review.
                    if (request.mime.startsWith("video/")) VideoReview(queue, request, busy) else PhotoReview(queue, request, busy)
                }
            }
        }
    }
}


/**
 * The photo's place in a viewport of its own shape: the scale that covers it at this zoom (1x to 4x),
 * and the pan kept within the overflow, so the frame never shows past the photo's edge.
 */
internal fun reviewFrame(width: Int, height: Int, viewWidth: Int, viewHeight: Int, zoom: Float, pan: Offset): ReviewFrame {
    // The larger of the two view/photo ratios makes the photo cover the view on both axes; zoom is
    // then held to 1..4. Example: a 4000×3000 photo in a 400×300 view gives max(0.1, 0.1) = 0.1,
    // and at zoom 2 the scale is 0.2, drawing the photo at 800×600.
    val scale = max(viewWidth.toFloat() / width, viewHeight.toFloat() / height) * zoom.coerceIn(1f, 4f)
    val maxX = cropPanLimit(width * scale, viewWidth.toFloat())
    val maxY = cropPanLimit(height * scale, viewHeight.toFloat())
    // The pan passed in is never returned as it is: each axis is cut back to ± the limit
    // cropPanLimit gives for the scaled size against the view.
    return ReviewFrame(scale, pan.x.coerceIn(-maxX, maxX), pan.y.coerceIn(-maxY, maxY))
}

/** The framed part in the photo's own pixels, its long side at most 1600 px. */
internal fun reviewOutputSize(width: Int, height: Int, viewWidth: Int, viewHeight: Int, zoom: Float): Pair<Int, Int> {
    // The pan does not change the scale, so a zero pan is enough here.
    val scale = reviewFrame(width, height, viewWidth, viewHeight, zoom, Offset.Zero).scale
    // Dividing the view by the scale gives how many photo pixels the view covers. Example: a
    // 400×300 view at scale 0.2 covers 2000×1500 photo pixels.
    val outWidth = viewWidth / scale
    val outHeight = viewHeight / scale
    // The output is only ever scaled down. 2000×1500 gives fit = 0.8 and a 1600×1200 output. At
    // zoom 4 the scale is 0.4, giving 1000×750 and a fit of 1, so the size stays 1000×750.
    val fit = min(1f, 1600f / max(outWidth, outHeight))
    // Each side is rounded and kept at one pixel or more.
    return (outWidth * fit).roundToInt().coerceAtLeast(1) to (outHeight * fit).roundToInt().coerceAtLeast(1)
}

/** Draws the photo into an output of outWidth × outHeight as the viewport frames it; pan is in output pixels. */
internal fun reviewMatrix(source: Bitmap, outWidth: Int, outHeight: Int, zoom: Float, pan: Offset): Matrix {
    // The frame is worked out against the output's own size, so the clamped pan is measured in
    // output pixels. On screen, the output is the canvas.
    val frame = reviewFrame(source.width, source.height, outWidth, outHeight, zoom, pan)
    return Matrix().apply {
        // Scaling comes before the translation, so the offsets below are in output pixels and are
        // not scaled again.
        postScale(frame.scale, frame.scale)
        // This centers the scaled photo, then shifts it by the clamped pan. Example: a 4000×3000
        // source into 400×300 at zoom 2 gives a scale of 0.2 and offsets of (400 − 800)/2 = −200
        // and (300 − 600)/2 = −150, plus the pan.
        postTranslate((outWidth - source.width * frame.scale) / 2f + frame.x, (outHeight - source.height * frame.scale) / 2f + frame.y)
    }
}

/**
 * Trims the video to startMs..startMs + lengthMs with the chosen effects into an mp4 at out. Media3's
 * Transformer is built, started and cancelled on the main thread.
 */
internal suspend fun prepareReviewedVideo(context: Context, uri: Uri, startMs: Long, lengthMs: Long, effects: List<Effect>, out: File) =
    withContext(Dispatchers.Main.immediate) {
        // The call stays suspended until ExportCompletionListener resumes the continuation. The
        // clip runs from startMs to startMs + lengthMs in the source.
        suspendCancellableCoroutine { continuation ->
            val item = MediaItem.Builder().setUri(uri).setClippingConfiguration(
                MediaItem.ClippingConfiguration.Builder().setStartPositionMs(startMs).setEndPositionMs(startMs + lengthMs).build()
            ).build()
            // The output is always encoded as H.264 video with AAC audio.
            val transformer = Transformer.Builder(context).setVideoMimeType(MimeTypes.VIDEO_H264).setAudioMimeType(MimeTypes.AUDIO_AAC)
                .addListener(ExportCompletionListener(continuation)).build()
            // The cancel handler is registered before start, so a cancel at any point after this
            // hands the transformer and the output file to CancelOnMainThread.
            continuation.invokeOnCancellation(CancelOnMainThread(transformer, out))
            // The first list in Effects holds audio processors and stays empty; the given effects
            // apply to the video.
            transformer.start(EditedMediaItem.Builder(item).setEffects(Effects(emptyList(), effects)).build(), out.absolutePath)
        }
    }

/**
 * Decodes the request's photo, lets the user turn it (unless the request is crop-only), zoom it
 * with a slider or gestures, and pan it. Done passes the current framing to saveReviewPhoto.
 */
@Composable
private fun ColumnScope.PhotoReview(queue: MediaReviewQueue, request: MediaReviewRequest, busy: androidx.compose.runtime.MutableState<Boolean>) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val photo = remember { mutableStateOf<Bitmap?>(null) }
    val error = remember { mutableStateOf("") }
    val viewport = remember { mutableStateOf(IntSize.Zero) }
    val zoom = remember { mutableFloatStateOf(1f) }
    val pan = remember { mutableStateOf(Offset.Zero) }
    val unavailable = copyText("Photo unavailable. Choose another image.")
    LaunchedEffect(request) {
        // The decode runs on the IO dispatcher. A thrown error, a result that is not a success, or
        // a missing drawable all end as null.
        val decoded = (withContext(Dispatchers.IO) { runCatching { loadProfileImage(context, request.uri) }.getOrNull() } as? SuccessResult)?.drawable?.toBitmap()
        // A failed decode leaves the photo null, which keeps Done and the controls disabled.
        if (decoded == null) error.value = unavailable else photo.value = decoded
    }
    // Does nothing until a photo has decoded. While the turn runs, busy blocks the buttons, the
    // dialog's dismissal and the gesture handler that receives it.
    fun rotate(degrees: Float) {
        val source = photo.value ?: return
        busy.value = true
        // The scope belongs to this composition, so leaving the review cancels a turn that has not
        // finished.
        scope.launch {
            // The turned photo takes the other shape, so zoom and pan start over.
            photo.value = withContext(Dispatchers.Default) { rotatePhoto(source, degrees) }
            zoom.floatValue = 1f
            pan.value = Offset.Zero
            busy.value = false
        }
    }
    Text(copyText("Review photo"), style = MaterialTheme.typography.titleLarge)
    Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
        // The aspect ratio gives the canvas the photo's own shape, which the framing math expects.
        // Any size change resets the pan, because the pan is measured in viewport pixels. The
        // gesture handler is made again for each new bitmap.
        photo.value?.let { current ->
            Canvas(
                Modifier.aspectRatio(current.width.toFloat() / current.height).clipToBounds()
                    .onSizeChanged { viewport.value = it; pan.value = Offset.Zero }
                    .pointerInput(current, remember(current) { PhotoReviewGestureHandler(current, busy, viewport, zoom, pan) }),
            ) {
                drawIntoCanvas {
                    // The matrix is rebuilt from the current zoom and pan on every draw, so
                    // changes to either redraw the photo, with bitmap filtering on.
                    it.nativeCanvas.drawBitmap(current, reviewMatrix(current, size.width.toInt(), size.height.toInt(), zoom.floatValue, pan.value), Paint(Paint.FILTER_BITMAP_FLAG))
                }
            }
        }
    }
    if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error)
    // All controls wait for a decoded photo and for no turn or save to be running.
    val ready = photo.value != null && !busy.value
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A crop-only review leaves the photo's turn as it is.
        if (!request.cropOnly) {
            IconButton({ rotate(-90f) }, enabled = ready) { Icon(PhIcons.Default.RotateLeft, copyText("Rotate left")) }
            IconButton({ rotate(90f) }, enabled = ready) { Icon(PhIcons.Default.RotateRight, copyText("Rotate right")) }
        }
        Box(Modifier.weight(1f)) {
            // After a zoom change the pan is clamped again, because zooming out narrows how far
            // the photo may shift.
            ReviewAdjustment(zoom.floatValue, 1f..4f, ready) {
                zoom.floatValue = it
                // The reframed pan is taken with the new zoom, so a pan that fit at zoom 4 is
                // pulled in at zoom 1.
                photo.value?.let { current -> pan.value = reviewFrame(current.width, current.height, viewport.value.width, viewport.value.height, it, pan.value).run { Offset(x, y) } }
            }
        }
    }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        OutlinedButton(queue::cancel, Modifier.weight(1f), enabled = !busy.value) { Text(copyText("Cancel")) }
        // The framing is captured at the moment of the tap. saveReviewPhoto receives the error and
        // busy states to report its result. A viewport of zero width would give reviewOutputSize a
        // zero scale, so Done waits for layout.
        Button({
            val source = photo.value ?: return@Button
            busy.value = true
            error.value = ""
            scope.launch { saveReviewPhoto(context, queue, request, source, viewport.value, zoom.floatValue, pan.value, error, busy) }
        }, Modifier.weight(1f), enabled = ready && viewport.value.width > 0) { Text(copyText("Done")) }
    }
}

/**
 * Shows a player with a strip of frames and sliders for the trim start and length. Original or
 * Trim passes the choice to prepareAndQueue with no effects.
 */
@Composable
private fun ColumnScope.VideoReview(queue: MediaReviewQueue, request: MediaReviewRequest, busy: androidx.compose.runtime.MutableState<Boolean>) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val frames = remember { mutableStateOf(emptyList<Bitmap>()) }
    val duration = remember { mutableLongStateOf(0L) }
    val start = remember { mutableLongStateOf(0L) }
    val length = remember { mutableLongStateOf(0L) }
    val error = remember { mutableStateOf<String?>(null) }
    // One player per request (the host's key resets it), prepared from the request's uri.
    val player = remember { ExoPlayer.Builder(context).build().apply { setMediaItem(MediaItem.fromUri(request.uri)); prepare() } }
    // Pauses the player when the app pauses. ReviewPlayerDisposable receives the owner, observer
    // and player for this effect's dispose step.
    DisposableEffect(player) {
        // Leaving the app pauses the preview.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_PAUSE) player.pause() }
        lifecycleOwner.lifecycle.addObserver(observer)
        ReviewPlayerDisposable(lifecycleOwner, observer, player)
    }
    // The effect is keyed on the list, so replacing the frames disposes the effect made for the
    // previous list.
    DisposableEffect(frames.value) { RecycleBitmapsDisposable(frames.value) }
    // readFrames runs on the IO dispatcher and gives the duration and the thumbnails. The length
    // starts as the whole video up to the limit. Example: 90 s with a 60 s limit starts as 0 s +
    // 60 s.
    LaunchedEffect(request) {
        try {
            val (total, bitmaps) = withContext(Dispatchers.IO) { readFrames(context, request) }
            frames.value = bitmaps
            duration.longValue = total
            length.longValue = min(total, request.limitMs)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            error.value = failure.message ?: "Could not prepare this video. Try a shorter clip or another video."
        }
    }
    fun prepare(original: Boolean) {
        busy.value = true
        error.value = null
        scope.launch { prepareAndQueue(context, original, request, player, emptyList(), queue, start, length, error, busy) }
    }
    Text(copyText("Trim video"), style = MaterialTheme.typography.titleLarge)
    AndroidView({ PlayerView(it).apply { this.player = player } }, Modifier.weight(1f).fillMaxWidth())
    Row(Modifier.fillMaxWidth().height(48.dp)) {
        frames.value.forEach { Image(it.asImageBitmap(), null, Modifier.weight(1f).fillMaxSize(), contentScale = ContentScale.Crop) }
    }
    val total = duration.longValue
    // A video shorter than one second never shows the sliders and keeps both prepare buttons
    // disabled.
    val ready = total >= 1_000L && !busy.value
    if (total >= 1_000L) {
        val longest = min(total, request.limitMs)
        // The seconds are shown truncated by integer division, so 59 999 ms reads as 59 s.
        Text(copyText("Start") + " ${start.longValue / 1000} s · " + copyText("Length") + " ${length.longValue / 1000} s")
        // The start range ends at total − length, so the clip never runs past the video. Each move
        // seeks the preview. Example: 90 000 ms with a 60 000 ms length allows a start from 0 to
        // 30 000.
        ReviewAdjustment(start.longValue.toFloat(), 0f..(total - length.longValue).toFloat(), ready) {
            start.longValue = it.toLong()
            player.seekTo(start.longValue)
        }
        // The length slider is disabled when the longest allowed length is exactly one second. A
        // longer length pulls the start back. Example: total 90 000, start 40 000, length raised
        // to 70 000 moves the start to min(40 000, 20 000) = 20 000.
        ReviewAdjustment(length.longValue.toFloat(), 1_000f..longest.toFloat(), ready && longest > 1_000L) {
            length.longValue = it.toLong()
            start.longValue = min(start.longValue, total - length.longValue)
        }
    }
    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        OutlinedButton(queue::cancel, Modifier.weight(1f), enabled = !busy.value) { Text(copyText("Cancel")) }
        // The whole video goes as it is only when it fits the time limit.
        if (total <= request.limitMs) OutlinedButton({ prepare(true) }, Modifier.weight(1f), enabled = ready) { Text(copyText("Original")) }
        Button({ prepare(false) }, Modifier.weight(1f), enabled = ready) { Text(copyText("Trim")) }
    }
}
