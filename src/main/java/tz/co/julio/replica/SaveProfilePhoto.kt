/*
 * Saves a cropped profile photo off the main thread, then hands it to the model only if the same
 * user and token are still signed in and the app is unlocked. Any failure other than cancellation
 * becomes a message in error; on any exit short of success the file is deleted, and saving is
 * always cleared.
 */
package tz.co.julio.replica

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.core.content.FileProvider
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveProfilePhoto(
    bitmap: Bitmap,
    zoom: Float,
    pan: Offset,
    side: Float,
    file: File,
    context: Context,
    owner: Int,
    model: InboxModel,
    credential: String,
    error: MutableState<String?>,
    dismiss: () -> Unit,
    saving: MutableState<Boolean>
) {
    var complete = false
    try {
        withContext(Dispatchers.IO) {
            saveCroppedImage(bitmap, zoom, pan, side, file)
        }
        // The session must still belong to the same signed-in user and the app must be unlocked
        if (owner != model.app.session.userId ||
            credential != model.app.session.token ||
            model.state.value.appLocked
        ) {
            throw IllegalStateException("Sign in again.")
        }
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.files",
            file
        )
        model.profilePhoto(uri, file = file)
        complete = true
        dismiss()
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (caught: Exception) {
        error.value = userMessage(caught)
    } finally {
        if (!complete) file.delete()
        saving.value = false
    }
}
