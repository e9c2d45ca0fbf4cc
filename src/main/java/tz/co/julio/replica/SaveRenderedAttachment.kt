/*
 * Downloads an attachment and saves it, choosing the route by Android version. The saving flag
 * stays raised for the whole run and is lowered on every outcome, including failure and
 * cancellation.
 */
package tz.co.julio.replica

import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

suspend fun saveRenderedAttachment(
    model: InboxModel,
    context: Context,
    file: JSONObject,
    mime: String?,
    exportPicker: ManagedActivityResultLauncher<String, Uri?>,
    saving: MutableState<Boolean>,
    pendingExport: MutableState<Uri?>
) {
    saving.value = true
    try {
        // Without a download_path, the path is built from the file's id.
        val path = file.optString("download_path", "library/resources/${file.getString("id")}/download")
        val name = file.optString("title", "Replica-media")
        val download = model.api.download(context, path, name)
        // Below API 29 the downloaded Uri waits in pendingExport until the picker returns a
        // target.
        if (Build.VERSION.SDK_INT < 29) {
            // Older devices export through the document picker once a target is chosen
            pendingExport.value = download
            exportPicker.launch(name)
        } else {
            exportMedia(context, download, name, mime ?: "application/octet-stream", model.app)
            model.notice("Saved to Downloads / Replica.")
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        model.notice(userMessage(error))
    } finally {
        saving.value = false
    }
}
