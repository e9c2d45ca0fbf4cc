/*
 * Shows a full-screen dialog that loads an image from a Uri. Inside a circular square preview, the
 * user can pan, zoom and rotate it, and the framed result is passed to saveProfilePhoto. cropFrame
 * is the single place that turns viewport side, zoom and pan into a cover scale and clamped
 * offsets. cropMatrix builds the drawing matrix from it, and zoomTo uses it to keep the pan in
 * range after a zoom change. Editing state lives in remembered Compose state: the current bitmap,
 * the loaded original, zoom, pan, the measured preview side and a busy flag. While busy is set,
 * dismissal, the tools, the zoom controls and Save are disabled, so a rotation or save never
 * overlaps other edits.
 */
package tz.co.julio.replica

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Paint
import android.net.Uri

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.graphics.drawable.toBitmap

import coil.request.SuccessResult

import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlin.math.max

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import tz.co.julio.replica.media.ReviewAdjustment

/**
 * Returns the scale and clamped pan for drawing a width x height bitmap into a side x side
 * viewport. The require throws IllegalArgumentException for a zero or negative size, so callers
 * must pass a measured side and a non-empty bitmap.
 */
internal fun cropFrame(width: Int, height: Int, side: Float, zoom: Float, x: Float, y: Float): CropFrame {
    require(width > 0 && height > 0 && side > 0)
    // Cover scale times the clamped zoom. For a 2000x1000 bitmap with side 500, the base is
    // max(0.25, 0.5) = 0.5, giving 1000x500, so the shorter edge exactly fills the square. Zoom 2
    // gives 1.0, and zoom 6 is treated as 4.
    val scale = max(side / width, side / height) * zoom.coerceIn(1f, 4f)
    // Each axis gets its own limit from the scaled length against side, and x and y are then
    // clamped symmetrically to plus or minus that limit.
    val maxX = cropPanLimit(width * scale, side)
    val maxY = cropPanLimit(height * scale, side)
    return CropFrame(scale, x.coerceIn(-maxX, maxX), y.coerceIn(-maxY, maxY))
}

// Scales the bitmap to cover the square viewport, centres it and applies the clamped pan.
internal fun cropMatrix(bitmap: Bitmap, side: Float, zoom: Float, pan: Offset): Matrix {
    val frame = cropFrame(bitmap.width, bitmap.height, side, zoom, pan.x, pan.y)
    return Matrix().apply {
        postScale(frame.scale, frame.scale)
        // Centring offset plus pan. With side 500 and the 2000 px width scaled to 1000, x starts
        // at (500 - 1000) / 2 = -250, which puts the image centre on the viewport centre before
        // frame.x shifts it.
        postTranslate(
            (side - bitmap.width * frame.scale) / 2f + frame.x,
            (side - bitmap.height * frame.scale) / 2f + frame.y,
        )
    }
}

@Composable
fun ProfilePhotoCrop(uri: Uri, model: InboxModel, dismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on uri, so a new image starts from null. original keeps the decoded bitmap as loaded
    // so Reset can undo rotations.
    val original = remember(uri) { mutableStateOf<Bitmap?>(null) }
    val bitmap = remember(uri) { mutableStateOf<Bitmap?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Crop mode shows the thirds guides, is handed to the gesture handler, and is flipped by the
    // Crop tool.
    val crop = remember { mutableStateOf(true) }
    val zoom = remember { mutableFloatStateOf(1f) }
    // Offset in preview pixels from the centred position. It is only meaningful for the current
    // side and zoom.
    val pan = remember { mutableStateOf(Offset.Zero) }
    // Starts at 1 until the Canvas reports its size. Save stays disabled while side is not above
    // 1, so saving never uses an unmeasured viewport.
    val side = remember { mutableFloatStateOf(1f) }
    val busy = remember { mutableStateOf(false) }
    // Session identity is captured once for the dialog.
    val user = remember { model.app.session.userId }
    val token = remember { model.app.session.token }
    // Resolved once per composition and reused for both load and rotate failures.
    val failure = copyText("Photo unavailable. Choose another image.")
    LaunchedEffect(uri) {
        try {
            // The decode runs on the IO dispatcher. Any non-success result casts to null and takes
            // the throw path below, ending in the failure message.
            val result = withContext(Dispatchers.IO) { loadProfileImage(context, uri) } as? SuccessResult
            val decoded = result?.drawable?.toBitmap()
                ?: throw IllegalStateException("Photo unavailable. Choose another image.")
            bitmap.value = decoded
            original.value = decoded
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = failure
        } catch (e: OutOfMemoryError) {
            error.value = failure
        }
    }
    Dialog(
        onDismissRequest = { if (!busy.value) dismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
            Column(Modifier.fillMaxSize().systemBarsPadding().padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = dismiss, enabled = !busy.value) { Icon(PhIcons.Default.X, null) }
                    Text(copyText("Adjust profile photo"), style = MaterialTheme.typography.titleLarge)
                }
                Column(
                    Modifier.weight(1f).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // Rotates the current bitmap off the main thread and replaces it. Returns at
                    // once when nothing is loaded yet.
                    fun rotate(degrees: Float) {
                        val image = bitmap.value ?: return
                        busy.value = true
                        scope.launch {
                            try {
                                bitmap.value = withContext(Dispatchers.Default) { rotateBitmap(image, degrees) }
                                // The old zoom and pan were framed for the previous orientation,
                                // so both go back to the centred, unzoomed view.
                                zoom.floatValue = 1f
                                pan.value = Offset.Zero
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                error.value = failure
                            } catch (e: OutOfMemoryError) {
                                error.value = failure
                            } finally {
                                // Runs on success, failure and cancellation alike, so the controls
                                // are never left disabled.
                                busy.value = false
                            }
                        }
                    }
                    OutlinedCard(
                        Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(24.dp),
                    ) {
                        Column(
                            Modifier.fillMaxWidth().padding(20.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            Text(copyText("Preview"), Modifier.align(Alignment.Start), style = MaterialTheme.typography.titleMedium)
                            val preview = bitmap.value
                            if (preview != null) {
                                // Square and at most 280 dp wide, clipped to a circle to match how
                                // the profile photo is shown.
                                Canvas(
                                    Modifier
                                        .sizeIn(maxWidth = 280.dp, maxHeight = 280.dp)
                                        .fillMaxWidth()
                                        .aspectRatio(1f)
                                        .clip(CircleShape)
                                        .onSizeChanged {
                                            // side is in pixels, and pan offsets were measured
                                            // against the old size, so the pan returns to centre
                                            // when the size changes.
                                            side.floatValue = it.width.toFloat()
                                            pan.value = Offset.Zero
                                        }
                                        .pointerInput(preview, side.floatValue, crop.value, busy.value) {
                                            handleCropGestures(preview, crop, busy, zoom, side, pan)
                                        },
                                ) {
                                    drawIntoCanvas {
                                        // The matrix is rebuilt from size.width on every draw.
                                        // Changes to zoom or pan therefore redraw the preview with
                                        // the same clamping that cropFrame applies elsewhere.
                                        it.nativeCanvas.drawBitmap(
                                            preview,
                                            cropMatrix(preview, size.width, zoom.floatValue, pan.value),
                                            Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
                                        )
                                    }
                                    // The ring is inset by 3 dp so its 2 dp stroke stays inside
                                    // the circular clip.
                                    drawCircle(Color.White.copy(alpha = .85f), radius = size.width / 2f - 3.dp.toPx(), style = Stroke(2.dp.toPx()))
                                    if (crop.value) {
                                        val guide = Color.White.copy(alpha = .25f)
                                        // Guides at one third and two thirds of the width. For an
                                        // 840 px side they fall at x = 280 and x = 560.
                                        drawLine(guide, Offset(size.width / 3f, 0f), Offset(size.width / 3f, size.height))
                                        drawLine(guide, Offset(size.width * 2f / 3f, 0f), Offset(size.width * 2f / 3f, size.height))
                                    }
                                }
                            } else if (error.value == null) {
                                // The spinner shows only while loading. After a load failure, this
                                // area stays empty and the message appears below.
                                CircularProgressIndicator()
                            }
                            Text(
                                copyText("This will be your profile photo across Ciao."),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    Text(copyText("Drag to frame your face. Pinch or use the slider to zoom."), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        CropTool("Crop", PhIcons.Default.Crop, crop.value, !busy.value && bitmap.value != null, Modifier.weight(1f)) { crop.value = !crop.value }
                        CropTool("Rotate left", PhIcons.Default.RotateLeft, false, !busy.value && bitmap.value != null, Modifier.weight(1f)) { rotate(-90f) }
                        CropTool("Rotate right", PhIcons.Default.RotateRight, false, !busy.value && bitmap.value != null, Modifier.weight(1f)) { rotate(90f) }
                        CropTool("Reset", PhIcons.Default.RestartAlt, false, !busy.value && bitmap.value != null, Modifier.weight(1f)) {
                            // Restoring original also undoes any rotations, and crop mode is
                            // switched back on.
                            bitmap.value = original.value
                            zoom.floatValue = 1f
                            pan.value = Offset.Zero
                            crop.value = true
                        }
                    }
                    Row(Modifier.fillMaxWidth()) {
                        Text(copyText("Zoom"), Modifier.weight(1f))
                        // Truncates rather than rounds, so a zoom of 1.299 shows as 129%.
                        Text("${(zoom.floatValue * 100).toInt()}%", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Steps by 0.1, and zoomTo clamps the result. Minus is enabled only above
                        // 1 and plus only below 4.
                        OutlinedIconButton(
                            onClick = { zoomTo(zoom, bitmap, side, pan, zoom.floatValue - .1f) },
                            enabled = !busy.value && bitmap.value != null && zoom.floatValue > 1f,
                        ) { Icon(PhIcons.Default.Minus, null) }
                        Box(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                            // The slider range matches the 1..4 clamp used by cropFrame and
                            // zoomTo.
                            ReviewAdjustment(zoom.floatValue, 1f..4f, !busy.value && bitmap.value != null) {
                                zoomTo(zoom, bitmap, side, pan, it)
                            }
                        }
                        OutlinedIconButton(
                            onClick = { zoomTo(zoom, bitmap, side, pan, zoom.floatValue + .1f) },
                            enabled = !busy.value && bitmap.value != null && zoom.floatValue < 4f,
                        ) { Icon(PhIcons.Default.Plus, null) }
                    }
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = .5f))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    OutlinedButton(onClick = dismiss, Modifier.weight(1f), enabled = !busy.value) { Text(copyText("Cancel")) }
                    // Zoom, pan and side are copied at click time, so the save uses exactly the
                    // framing that was on screen.
                    Button(
                        onClick = {
                            val edited = bitmap.value ?: return@Button
                            val nextZoom = zoom.floatValue
                            val nextPan = pan.value
                            val nextSide = side.floatValue
                            busy.value = true
                            error.value = null
                            val directory = File(context.cacheDir, "profile-crop").apply { mkdirs() }
                            val output = File(directory, "${UUID.randomUUID()}.jpg")
                            scope.launch { saveProfilePhoto(edited, nextZoom, nextPan, nextSide, output, context, user, model, token.orEmpty(), error, dismiss, busy) }
                        },
                        Modifier.weight(1.5f),
                        enabled = bitmap.value != null && side.floatValue > 1f && !busy.value,
                    ) {
                        // The label is replaced by a small spinner while busy. It shares the
                        // button's space rather than adding a new element.
                        if (busy.value) CircularProgressIndicator(Modifier.size(20.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp) else Text(copyText("Save photo"))
                    }
                }
            }
        }
    }
}

@Composable
private fun CropTool(
    label: String,
    icon: ImageVector,
    active: Boolean,
    enabled: Boolean,
    modifier: Modifier,
    click: () -> Unit,
) = Surface(
    click,
    modifier,
    enabled = enabled,
    shape = RoundedCornerShape(16.dp),
    color = if (active) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = .4f),
    border = BorderStroke(1.dp, if (active) MaterialTheme.colorScheme.primary.copy(alpha = .4f) else MaterialTheme.colorScheme.outlineVariant.copy(alpha = .5f)),
) {
    // Tool tiles share the row by weight, and the padding sets their height.
    Column(Modifier.padding(horizontal = 4.dp, vertical = 14.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Icon(icon, null)
        // Two minimum lines keep the tiles the same height whether a label fits on one line or
        // wraps to two.
        Text(copyText(label), textAlign = TextAlign.Center, minLines = 2, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * Sets zoom within 1..4, then pulls the pan back into the range cropFrame allows at that zoom.
 * Without this, zooming out could leave an offset wider than the new limit. For example, a value
 * of 4.3 becomes 4, and 0.95 becomes 1.
 */
internal fun zoomTo(
    zoom: MutableFloatState,
    bitmap: MutableState<Bitmap?>,
    side: MutableFloatState,
    pan: MutableState<Offset>,
    value: Float,
) {
    zoom.floatValue = value.coerceIn(1f, 4f)
    // With no bitmap loaded, only the zoom is stored and the pan is left as it is.
    bitmap.value?.let {
        val frame = cropFrame(it.width, it.height, side.floatValue, zoom.floatValue, pan.value.x, pan.value.y)
        pan.value = Offset(frame.x, frame.y)
    }
}
