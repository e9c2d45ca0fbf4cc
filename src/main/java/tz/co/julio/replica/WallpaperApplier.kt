/*
 * Prepares the wallpaper off the calling thread, then hands the bytes to the callback if one is
 * given. With no callback, prepareWallpaper has already saved the bytes, and for the all-chats key
 * the session's all-chats theme is set again. Success dismisses the dialog, and an ordinary
 * failure becomes a user message.
 */
package tz.co.julio.replica

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun applyWallpaper(
    onApply: ((ByteArray) -> Unit)?,
    sourceKey: String,
    model: InboxModel,
    ownerToken: Int,
    chatName: String,
    onDismiss: () -> Unit,
    viewportSize: IntSize,
    bitmap: Bitmap,
    zoom: Float,
    pan: Offset,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        // Scaling, JPEG encoding and saving run on the IO dispatcher, so the caller's thread is
        // not blocked during the heavy work.
        val bytes = withContext(Dispatchers.IO) {
            prepareWallpaper(
                viewportSize = viewportSize,
                bitmap = bitmap,
                zoom = zoom,
                pan = pan,
                onProgress = onApply,
                model = model,
                sourceKey = sourceKey,
                ownerToken = ownerToken,
                chatName = chatName,
            )
        }
        if (onApply != null) {
            onApply(bytes)
        } else if (sourceKey == "all-chats") {
            // If the session has no effective theme, linen is used.
            val styleKey = model.app.session.effectiveChatTheme(null) ?: "linen"
            model.app.session.setAllChatsTheme(styleKey, ownerToken, chatName)
        }
        onDismiss()
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (caught: Exception) {
        error.value = caught.userMessage()
    } finally {
        // Reset on every path, including cancellation, so the UI cannot stay locked.
        busy.value = false
    }
}
