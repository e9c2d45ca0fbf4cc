/*
 * Removes a wallpaper on the IO dispatcher, then runs the fallback on the caller's context, and
 * reports failures through the model's notice.
 */
package tz.co.julio.replica

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun wallpaperFallback(fallback: () -> Unit, model: InboxModel, key: String) {
    try {
        withContext(Dispatchers.IO) { removeWallpaper(model, key) }
        fallback()
    } catch (failure: CancellationException) {
        // Cancellation is rethrown so that the general catch below does not turn it into a notice.
        throw failure
    } catch (failure: Exception) {
        model.notice(userMessage(failure))
    }
}
