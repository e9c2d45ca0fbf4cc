/*
 * A Compose download button fetches a shared media file through the inbox model's API and hands it
 * to exportMedia, which copies it into shared storage. On Android 10 and later the copy goes
 * straight into Download/Replica through MediaStore. On older versions the downloaded Uri is
 * parked in pending state and the user picks a destination in a document picker, whose callback
 * finishes the export or deletes the download if cancelled. exportMedia captures the session
 * before copying and rechecks it afterwards, deleting the output on any failure inside its try
 * block.
 */
package tz.co.julio.replica

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun MediaSaveButton(file: JSONObject, model: InboxModel) {
  val context = LocalContext.current
  val scope = rememberCoroutineScope()
  var busy by remember { mutableStateOf(false) }
  var pending by remember { mutableStateOf<Uri?>(null) }
  val mime = file.optString("mime_type", "image/jpeg")
  val title = file.optString("title", "Replica-photo")

  // Before Android 10 the user picks the destination through the storage
  // provider; the downloaded source is removed once it has been handled.
  val picker = rememberLauncherForActivityResult(
    ActivityResultContracts.CreateDocument(mime),
  ) { chosen ->
    val source = pending
    // The source is captured locally and pending is cleared first, so a later picker result cannot
    // reuse the same download.
    pending = null
    if (source == null) return@rememberLauncherForActivityResult
    scope.launch {
      try {
        if (chosen != null) {
          exportMedia(context, source, title, mime, model.app, chosen)
          model.notice("File saved.")
        } else {
          // A null result means the picker was dismissed, so the downloaded copy is removed
          // without exporting.
          withContext(Dispatchers.IO) { context.contentResolver.delete(source, null, null) }
        }
      } catch (e: CancellationException) {
        // Cancellation is rethrown so it ends the coroutine instead of being shown to the user as
        // an error.
        throw e
      } catch (e: Exception) {
        model.notice(userMessage(e))
      }
    }
  }

  IconButton(
    enabled = !busy,
    onClick = {
      if (!file.optBoolean("saving_allowed", file.optBoolean("download_ready"))) {
        // Reached when saving_allowed is false, or when it is absent and download_ready is false
        // or absent.
        model.notice("The sender disabled downloads.")
        return@IconButton
      }
      scope.launch {
        // busy disables the button and shows the spinner until the finally block resets it. On
        // older versions that happens right after the picker launches, so the export in the picker
        // callback runs without a spinner.
        busy = true
        try {
          val downloaded = model.api.download(
            context,
            file.optString("download_path", "library/resources/${file.optString("id")}/download"),
            title,
          )
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            pending = downloaded
            picker.launch(title)
          } else {
            exportMedia(context, downloaded, title, mime, model.app)
            model.notice("Saved to Downloads / Replica.")
          }
        } catch (e: CancellationException) {
          throw e
        } catch (e: Exception) {
          model.notice(userMessage(e))
        } finally {
          busy = false
        }
      }
    },
  ) {
    if (busy) CircularProgressIndicator(color = Color.White)
    else Icon(PhIcons.regular.download, copyText("Download"), tint = Color.White)
  }
}

suspend fun exportMedia(
  context: Context,
  source: Uri,
  name: String,
  mime: String,
  app: ReplicaApp,
  destination: Uri? = null,
): Uri? = withContext(Dispatchers.IO) {
  // The saved copy is discarded if the session changes while it is written.
  val activeUser = app.session.userId
  val activeToken = app.session.token
  // A failure here throws before the try block, so this function neither deletes the source nor
  // creates an output.
  require(activeUser > 0 && activeToken != null && !app.session.clientLocked)
  var output = destination
  try {
    if (output == null) {
      // Without a picked destination, exporting is only possible through MediaStore on Android 10
      // or later.
      check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { "Choose a save location." }
      // Extension from the MIME type, used when the name has none.
      val extension = when (mime) {
        "image/jpeg" -> ".jpg"
        "image/png" -> ".png"
        "image/webp" -> ".webp"
        "video/mp4" -> ".mp4"
        "video/webm" -> ".webm"
        else -> ""
      }
      // For example, "My photo (1)" with image/jpeg becomes "My_photo__1_", then
      // "My_photo__1_.jpg". Truncation to 100 characters happens before the extension is added,
      // and any name already containing a dot gets no extension.
      val safeName = name.replace(Regex("[^a-zA-Z0-9._-]"), "_").take(100).ifBlank { "Replica-media" }
        .let { if ('.' in it) it else "$it$extension" }
      val values = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, safeName)
        put(MediaStore.MediaColumns.MIME_TYPE, mime)
        put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/Replica")
        // The entry stays pending while bytes are written and is published when IS_PENDING is
        // reset to 0 after the session check.
        put(MediaStore.MediaColumns.IS_PENDING, 1)
      }
      output = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
        ?: error("The file could not be saved.")
    }
    context.contentResolver.openInputStream(source).use { input ->
      requireNotNull(input)
      context.contentResolver.openOutputStream(output).use { saved ->
        requireNotNull(saved)
        input.copyTo(saved)
      }
    }
    // If the user, token or lock state changed during the copy, this throws into the catch block,
    // which deletes the output.
    check(
      app.session.userId == activeUser &&
        app.session.token == activeToken &&
        !app.session.clientLocked,
    ) { "Session changed" }
    if (destination == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      val values = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
      context.contentResolver.update(output, values, null, null)
    }
  } catch (e: Exception) {
    // Deletion failures are swallowed so the original exception is the one rethrown; a user-picked
    // destination is deleted too.
    output?.let { runCatching { context.contentResolver.delete(it, null, null) } }
    throw e
  } finally {
    // The downloaded source is removed whether the copy succeeded or failed.
    runCatching { context.contentResolver.delete(source, null, null) }
  }
  output
}
