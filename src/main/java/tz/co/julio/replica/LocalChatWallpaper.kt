/*
 * Shows a photo wallpaper behind a chat and lets the user pick, frame and save one.
 * LocalPhotoWallpaper loads the stored bytes on the IO dispatcher and draws them cropped to fill,
 * unless the conversation is locked. WallpaperSettings opens the system photo picker, and each
 * non-null result opens WallpaperEditor. The editor decodes the photo, lets the user drag and zoom
 * it, then hands the snapshot to prepareWallpaper. The gesture handler and the draw code both pass
 * pan and zoom through wallpaperFrame, so the stored pan stays within the bounds that frame
 * allows.
 */
package tz.co.julio.replica

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Paint
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.request.SuccessResult
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tz.co.julio.replica.media.ReviewAdjustment
import kotlin.math.max

@Composable
fun LocalPhotoWallpaper(
    model: InboxModel,
    key: String
) {
    // Each emission from LocalWallpapers.changes gives a new revision, and revision is a
    // produceState key below, so a saved or removed wallpaper reloads without recomposing the
    // caller.
    val revision by LocalWallpapers.changes.collectAsStateWithLifecycle()
    val appearance by model.app.session.appearanceChanges.collectAsStateWithLifecycle()
    val owner = model.app.session.userId
    val state by model.state.collectAsStateWithLifecycle()
    // smsPrivacy is read only so it can serve as a produceState key, which re-runs the load when
    // SMS lock settings change.
    val smsPrivacy by model.app.smsPrivacy.changes.collectAsStateWithLifecycle()
    // Locked apps, locked SMS threads and inactive data memberships never show the photo.
    val conversationLocked = state.appLocked ||
        (key.startsWith("sms:") && model.app.smsPrivacy.locked(key.removePrefix("sms:"))) ||
        key.startsWith("data:") &&
        state.thread?.optJSONObject("membership")?.optString("status") != "active"
    // The chat's own key is used when the chat has its own theme override or when no all-chats
    // theme is set; otherwise every chat reads the shared "all-chats" wallpaper.
    val sharedKey = if (
        model.app.session.hasChatThemeOverride(key) || !model.app.session.hasAllChatsTheme
    ) {
        key
    } else {
        "all-chats"
    }
    // produceState starts at null, so nothing is drawn until the bytes arrive, and it restarts
    // whenever any listed key changes; a locked conversation yields null without touching storage.
    val file by produceState<ByteArray?>(null, key, sharedKey, owner, revision, conversationLocked, smsPrivacy, appearance) {
        value = if (conversationLocked) null else withContext(Dispatchers.IO) {
            localPhotoWallpaperBytes(model, sharedKey, owner)
        }
    }
    if (!conversationLocked) {
        // Memory and disk caching are both disabled for this request, so Coil decodes these bytes
        // directly instead of serving an earlier cached image.
        file?.let { bytes ->
            AsyncImage(
                ImageRequest.Builder(model.app)
                    .data(bytes)
                    .memoryCachePolicy(CachePolicy.DISABLED)
                    .diskCachePolicy(CachePolicy.DISABLED)
                    .build(),
                null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
    }
}

@Composable
fun WallpaperSettings(
    model: InboxModel,
    key: String,
    onPrepared: ((ByteArray) -> Unit)? = null,
    removePhoto: (() -> Unit)? = null,
    fallback: () -> Unit
) {
    // replicaActivity() may return null; only when an activity is found is the picker launch
    // wrapped in externalFlow.
    val activity = LocalContext.current.replicaActivity()
    // Keyed on the chat key, so switching chats drops any photo still waiting to be framed.
    var source by remember(key) { mutableStateOf<Uri?>(null) }
    // The picker reports null when the user backs out, which leaves source null and the editor
    // closed.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { selected -> source = selected }
    val scope = rememberCoroutineScope()
    Text(
        copyText("Photo wallpaper"),
        style = MaterialTheme.typography.titleMedium
    )
    Text(
        copyText("Only on this phone. Drag and zoom to fill your entire chat."),
        style = MaterialTheme.typography.bodySmall
    )
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        OutlinedButton(
            {
                val launch = {
                    picker.launch(
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                    )
                }
                if (activity != null) activity.externalFlow(launch) else launch()
            }
        ) {
            Text(copyText("Choose photo"))
        }
        TextButton(
            {
                // A removePhoto supplied by the caller replaces the default path through
                // wallpaperFallback.
                if (removePhoto != null) removePhoto() else scope.launch {
                    wallpaperFallback(fallback, model, key)
                }
            }
        ) { Text(copyText("Remove photo")) }
    }
    // The editor stays open as long as source is non-null; its dismiss callback clears source and
    // closes it.
    source?.let { selected ->
        WallpaperEditor(selected, model, key, onPrepared) { source = null }
    }
}

/**
 * Dialog that decodes the picked photo into a Bitmap, shows it in a screen-shaped preview the user
 * can drag and pinch, and on "Use photo" runs prepareWallpaper on the IO dispatcher with a
 * snapshot of the viewport, pan and zoom; the resulting bytes go to onPrepared when it is set.
 */
@Composable
private fun WallpaperEditor(
    source: Uri,
    model: InboxModel,
    key: String,
    onPrepared: ((ByteArray) -> Unit)? = null,
    dismiss: () -> Unit
) {
    // Owner and token are remembered once, so saving uses the values from when the editor opened,
    // not the session current at save time.
    val owner = remember { model.app.session.userId }
    val expectedToken = remember { model.app.session.token }
    val scope = rememberCoroutineScope()
    var image by remember { mutableStateOf<Bitmap?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var zoom by remember { mutableFloatStateOf(1f) }
    var pan by remember { mutableStateOf(Offset.Zero) }
    var viewport by remember { mutableStateOf(IntSize.Zero) }
    var saving by remember { mutableStateOf(false) }
    val configuration = LocalConfiguration.current
    // The preview keeps the screen's shape; for example 400 by 800 dp gives 0.5. coerceAtLeast(1)
    // keeps a zero height from dividing by zero.
    val previewRatio = configuration.screenWidthDp.toFloat() /
        configuration.screenHeightDp.coerceAtLeast(1)
    // Cancellation is rethrown so that leaving the dialog mid-load ends the coroutine instead of
    // showing an error; any other failure, including a result that is not a SuccessResult, becomes
    // the generic message.
    LaunchedEffect(source) {
        try {
            val result = withContext(Dispatchers.IO) { loadWallpaperImage(model, source) }
            image = (result as? SuccessResult)?.drawable?.toBitmap()
                ?: throw IllegalStateException("This photo cannot be opened.")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = "Choose another photo."
        }
    }
    // Back and outside taps are ignored while saving, so the dialog cannot close under a running
    // save.
    Dialog(
        onDismissRequest = { if (!saving) dismiss() },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        Surface(Modifier.fillMaxSize()) {
            Column(
                Modifier.fillMaxSize().systemBarsPadding().padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    copyText("Frame your chat wallpaper"),
                    style = MaterialTheme.typography.titleLarge
                )
                val bitmap = image
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    // The spinner shows only while loading; after a failure neither the spinner
                    // nor the canvas is drawn, only the error text.
                    if (bitmap == null && error == null) CircularProgressIndicator()
                    if (bitmap != null) {
                        // The canvas fills the available height, takes its width from
                        // previewRatio, and draws the bitmap scaled by frame.scale, centred, then
                        // offset by the clamped pan.
                        Canvas(
                            modifier = Modifier
                                .fillMaxHeight()
                                .aspectRatio(previewRatio, matchHeightConstraintsFirst = true)
                                .clip(RoundedCornerShape(24.dp))
                                .onSizeChanged { viewport = it }
                                .pointerInput(bitmap) {
                                    detectTransformGestures { _, panChange, zoomChange, _ ->
                                        if (saving || viewport.width <= 0 || viewport.height <= 0) {
                                            return@detectTransformGestures
                                        }
                                        // Zoom is limited to 1 to 4 times, and the candidate pan
                                        // is clamped through wallpaperFrame before it is stored,
                                        // so dragging past an edge stops at the limit instead of
                                        // building up an offset the draw would ignore.
                                        val nextZoom = (zoom * zoomChange).coerceIn(1f, 4f)
                                        val frame = wallpaperFrame(
                                            bitmap.width,
                                            bitmap.height,
                                            viewport.width.toFloat(),
                                            viewport.height.toFloat(),
                                            nextZoom,
                                            pan + panChange
                                        )
                                        zoom = nextZoom
                                        pan = Offset(frame.x, frame.y)
                                    }
                                },
                            onDraw = {
                                val frame = wallpaperFrame(
                                    bitmap.width,
                                    bitmap.height,
                                    size.width,
                                    size.height,
                                    zoom,
                                    pan
                                )
                                val matrix = Matrix()
                                matrix.postScale(frame.scale, frame.scale)
                                matrix.postTranslate(
                                    (size.width - bitmap.width * frame.scale) / 2f + frame.x,
                                    (size.height - bitmap.height * frame.scale) / 2f + frame.y
                                )
                                drawContext.canvas.nativeCanvas.drawBitmap(
                                    bitmap,
                                    matrix,
                                    Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
                                )
                            }
                        )
                    }
                }
                // The slider changes only zoom and leaves pan as stored; the draw code clamps that
                // pan again through wallpaperFrame.
                ReviewAdjustment(zoom, 1f..4f, !saving) { zoom = it }
                error?.let {
                    Text(
                        copyText(it),
                        color = MaterialTheme.colorScheme.error
                    )
                }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    OutlinedButton(
                        onClick = dismiss,
                        modifier = Modifier.weight(1f),
                        enabled = !saving
                    ) {
                        Text(copyText("Cancel"))
                    }
                    Button(
                        {
                            // Bitmap, viewport, pan and zoom are copied before the coroutine
                            // starts, so the save uses the frame as it was when the button was
                            // pressed.
                            val prepared = bitmap ?: return@Button
                            val preparedViewport = viewport
                            val preparedPan = pan
                            val preparedZoom = zoom
                            saving = true
                            error = null
                            scope.launch {
                                try {
                                    // When onPrepared is set, the bytes go to the caller and
                                    // nothing is saved here; otherwise prepareWallpaper saves them.
                                    val bytes = withContext(Dispatchers.IO) {
                                        prepareWallpaper(preparedViewport, prepared, preparedZoom, preparedPan, onPrepared, model, key, owner, expectedToken)
                                    }
                                    // onPrepared runs on the main thread after the IO work, and
                                    // the dialog closes only on success; a failure keeps it open
                                    // with the error shown.
                                    onPrepared?.invoke(bytes)
                                    dismiss()
                                } catch (e: CancellationException) {
                                    throw e
                                } catch (e: Exception) {
                                    error = "This photo could not be saved."
                                }
                                // Reached after a failure; after success dismiss has already
                                // removed the dialog.
                                saving = false
                            }
                        },
                        modifier = Modifier.weight(1f),
                        enabled = bitmap != null && viewport.width > 0 && !saving
                    ) {
                        if (saving) CircularProgressIndicator(
                            Modifier.size(18.dp),
                            strokeWidth = 2.dp
                        ) else Text(copyText("Use photo"))
                    }
                }
            }
        }
    }
}

/**
 * Computes the cover scale and clamped pan for a bitmap in a view. The base scale is the larger of
 * the two view-to-image ratios, so the image always covers the view: a 1000 by 500 bitmap in a 400
 * by 800 view gives max(0.4, 1.6) = 1.6, or 1600 by 800, and zoom 2 gives 3.2. Each pan axis is
 * then clamped to plus or minus the limit cropPanLimit returns for that axis.
 */
fun wallpaperFrame(
    width: Int,
    height: Int,
    viewWidth: Float,
    viewHeight: Float,
    zoom: Float,
    pan: Offset
): CropFrame {
    // Zero or negative sizes throw IllegalArgumentException, so callers must wait until the bitmap
    // and view are measured.
    require(width > 0 && height > 0 && viewWidth > 0f && viewHeight > 0f)
    val scale = max(viewWidth / width, viewHeight / height) *
        zoom.coerceIn(1f, 4f)
    val maxX = cropPanLimit(width * scale, viewWidth)
    val maxY = cropPanLimit(height * scale, viewHeight)
    return CropFrame(
        scale = scale,
        x = pan.x.coerceIn(-maxX, maxX),
        y = pan.y.coerceIn(-maxY, maxY)
    )
}

/**
 * Joins transport and target with a colon, the form that LocalPhotoWallpaper checks with its
 * "sms:" and "data:" prefixes.
 */
fun wallpaperKey(transport: String, target: String): String = "$transport:$target"
