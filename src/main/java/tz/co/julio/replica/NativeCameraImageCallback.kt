/*
 * Handles the result of a CameraX photo save. A saved file is colour-graded with a named look off
 * the main work, then exposed through Compose state with a prompt. Any failure deletes the file
 * and posts an error. The busy flag is cleared on every path.
 */
package tz.co.julio.replica

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class NativeCameraImageCallback(
    private val scope: CoroutineScope,
    private val file: File,
    private val captureLook: String,
    private val capturedState: MutableState<File?>,
    private val messageState: MutableState<String>,
    private val busyState: MutableState<Boolean>
) : ImageCapture.OnImageSavedCallback {
    override fun onImageSaved(result: ImageCapture.OutputFileResults) {
        scope.launch {
            // Any exception from decoding, grading or writing lands in onFailure instead of
            // escaping the launched coroutine.
            runCatching {
                withContext(Dispatchers.Default) {
                    gradePhoto(file, captureLook)
                }
            }
                .onSuccess {
                    capturedState.value = file
                    messageState.value = "Preview your photo before attaching."
                }
                .onFailure {
                    file.delete()
                    messageState.value = "Photo processing failed. Try again."
                }
            // Cleared only after grading ends, so the busy flag covers the processing time as
            // well.
            busyState.value = false
        }
    }

    override fun onError(exception: ImageCaptureException) {
        busyState.value = false
        file.delete()
        messageState.value = "Photo failed. Try again."
    }
}

// Grades the saved photo with the look, in place.
private fun gradePhoto(file: File, look: String) {
    // A null decode is turned into an exception so that it takes the failure path.
    val source = android.graphics.BitmapFactory.decodeFile(file.path) ?: error("Photo unreadable.")
    val graded = android.graphics.Bitmap.createBitmap(source.width, source.height, android.graphics.Bitmap.Config.ARGB_8888)
    // Draws the source through the look's colour matrix onto a blank bitmap of the same size.
    val paint = android.graphics.Paint().apply { colorFilter = android.graphics.ColorMatrixColorFilter(CameraLooks.get(look).matrix()) }
    android.graphics.Canvas(graded).drawBitmap(source, 0f, 0f, paint)
    // Overwrites the original file as a JPEG at quality 92.
    file.outputStream().use { graded.compress(android.graphics.Bitmap.CompressFormat.JPEG, 92, it) }
}
