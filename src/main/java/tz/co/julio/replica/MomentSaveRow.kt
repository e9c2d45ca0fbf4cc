/*
 * Shows a button that saves one moment to a file the user picks: the system create-document picker
 * returns a target, then a coroutine downloads the moment through the model's API and passes it to
 * exportMedia. The busy flag disables the button while a save runs, and the status text below
 * reports the outcome.
 */
package tz.co.julio.replica

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun MomentSaveRow(moment: JSONObject, model: InboxModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // A blank or missing mime_type falls back to text/plain, which also sets the picker's document
    // type.
    val mime = moment.optString("mime_type").ifBlank { "text/plain" }
    // The extension comes only from the MIME prefix: "video/webm" gives Replica-Moment.mp4, and
    // anything not video/ or image/ gives .txt.
    val filename = "Replica-Moment." +
        when {
            mime.startsWith("video/") -> "mp4"
            mime.startsWith("image/") -> "jpg"
            else -> "txt"
        }
    val saver = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument(mime),
    ) { target ->
        if (target != null) {
            // A cancelled picker yields a null target, so nothing runs.
            scope.launch {
                busy = true
                try {
                    val file = model.api.download(
                        context,
                        "moments/${moment.getString("id")}/download",
                        filename,
                    )
                    exportMedia(context, file, filename, mime, model.app, target)
                    // The status line also carries the success message.
                    error = "Saved to your device."
                } catch (error: CancellationException) {
                    // Rethrown so the coroutine still stops when the scope is cancelled; this
                    // catch must stay before the general Exception catch, which would otherwise
                    // show cancellation as an error message.
                    throw error
                } catch (e: Exception) {
                    error = userMessage(e)
                } finally {
                    // Clears busy after success, failure or cancellation alike.
                    busy = false
                }
            }
        }
    }
    OutlinedButton(onClick = { if (!busy) saver.launch(filename) }, enabled = !busy) {
        Icon(PhIcons.Regular.Download, null)
        Text(if (busy) "Saving…" else "Save Moment")
    }
    // The previous message is not cleared when a new save starts, so it stays until the next
    // result replaces it.
    error?.let { Text(it, style = MaterialTheme.typography.labelSmall) }
}
