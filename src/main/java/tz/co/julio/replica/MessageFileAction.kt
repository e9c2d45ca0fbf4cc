/*
 * Downloads a message attachment, then saves, opens or shares it according to the requested
 * action, while a bottom sheet shows a progress card. A LaunchedEffect keyed on the file id and
 * action does the download and checks that the session captured at first composition is unchanged
 * and unlocked before it branches. On API 29 and later the file is exported directly. Older
 * versions open a CreateDocument picker, whose callback reads the downloaded Uri from shared state
 * and exports it to the chosen location. Each branch finishes in done, either directly or from the
 * picker callback's finally block.
 */
package tz.co.julio.replica

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun MessageFileAction(
    file: JSONObject,
    action: MessageActionId,
    model: InboxModel,
    done: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Session identity at the time the action started.
    val owner = remember { model.app.session.userId }
    val token = remember { model.app.session.token }
    // Downloaded file, later copied to the location picked by the user.
    val source = remember { mutableStateOf<Uri?>(null) }
    // When mime_type is absent the generic binary type is used, and the same value feeds the
    // picker, the export and both intents.
    val mime = file.optString("mime_type", "application/octet-stream")
    val title = file.optString("title", "attachment")
    // The picker proposes this MIME type, and launch takes the suggested file name, here the
    // title.
    val target = ActivityResultContracts.CreateDocument(mime)
    val save =
        rememberLauncherForActivityResult(target) { uri ->
            scope.launch {
                try {
                    // If the picker was cancelled (null uri) or nothing was downloaded, no export
                    // and no notice happen, but finally still calls done.
                    source.value?.let { resultFile ->
                        uri?.let {
                            exportMedia(context, resultFile, title, mime, model.app, it)
                            model.notice("Saved")
                        }
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    model.notice(userMessage(error))
                } finally {
                    done()
                }
            }
        }
    LaunchedEffect(file.optString("id"), action) {
        try {
            // download_ready must be present and true, while saving_allowed counts as true when
            // missing.
            if (!(file.optBoolean("download_ready") && file.optBoolean("saving_allowed", true))) {
                throw IllegalArgumentException("The sender disabled downloads.")
            }
            val downloaded =
                model.api.download(
                    context,
                    file.optString("download_path", "library/resources/${file.getString("id")}/download"),
                    title,
                )
            // This is stored before the session check, so the value is already set if check then
            // throws IllegalStateException into the generic handler.
            source.value = downloaded
            // Drop the result if the session changed or got locked during the download.
            check(
                owner == model.app.session.userId &&
                    token == model.app.session.token &&
                    !model.app.session.clientLocked,
            )
            when (action) {
                MessageActionId.DOWNLOAD -> {
                    // Below API 29 the user picks the location instead, and done is deferred to
                    // the picker callback.
                    if (Build.VERSION.SDK_INT >= 29) {
                        exportMedia(context, downloaded, title, mime, model.app)
                        model.notice("Saved")
                        done()
                    } else {
                        save.launch(title)
                    }
                }
                MessageActionId.OPEN, MessageActionId.SHARE -> {
                    val share = action == MessageActionId.SHARE
                    val intent = Intent(if (share) Intent.ACTION_SEND else Intent.ACTION_VIEW)
                    if (share) {
                        intent.type = mime
                        intent.putExtra(Intent.EXTRA_STREAM, downloaded)
                    } else {
                        intent.setDataAndType(downloaded, mime)
                    }
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    // Putting the Uri in clipData lets the read grant also cover EXTRA_STREAM,
                    // which ACTION_SEND does not carry as intent data.
                    intent.clipData = ClipData.newRawUri("Attachment", downloaded)
                    model.externalGrace()
                    context.startActivity(
                        Intent.createChooser(intent, if (share) "Share attachment" else "Open with")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                    done()
                }
                else -> done()
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            model.notice(userMessage(error))
            done()
        }
    }
    // Dismissing the sheet or cancelling the card calls done immediately, even while the download
    // is still running.
    StableBottomSheet(onDismiss = done) {
        Box(Modifier.fillMaxWidth().padding(20.dp).navigationBarsPadding()) {
            TransferCard(UploadProgress("Preparing media…"), cancel = done)
        }
    }
}
