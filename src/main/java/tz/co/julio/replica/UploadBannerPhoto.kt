/*
 * Uploads a photo, reporting progress in transfer, then waits up to 60 seconds for the resource to
 * become ready and stores its id in banner.
 */
package tz.co.julio.replica

import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal suspend fun uploadBannerPhoto(
    model: InboxModel,
    activity: MainActivity,
    uri: Uri,
    busy: MutableState<Boolean>,
    transfer: MutableState<UploadProgress?>,
    banner: MutableState<String?>,
    error: MutableState<String?>,
) {
    busy.value = true
    try {
        // The holder lets awaitBannerResource replace the resource with each poll result, so the
        // id comes from the latest one.
        val resource = Ref.ObjectRef<JSONObject>()
        resource.element = model.api.upload(activity, uri, progress = { transfer.value = it })
        // TimeoutCancellationException is a CancellationException, so its catch must stay first or
        // a timeout would be rethrown.
        withTimeout(60_000) { awaitBannerResource(resource, model) }
        banner.value = resource.element.optString("id")
    } catch (timeout: TimeoutCancellationException) {
        error.value = "Your photo is still processing. Try again shortly."
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        error.value = cause.userMessage()
    } finally {
        busy.value = false
        transfer.value = null
    }
}
