/*
 * Opens a chat attachment in a full-screen dialog. The file is downloaded and a local copy kept,
 * then shown as editable text, a rendered PDF page, a spinner or an unavailable notice. From there
 * the person can save a converted or original copy through the system's create-document picker, or
 * attach a copy to the open chat's draft. The helpers are given the user id and token captured
 * when the dialog opened, and ReplicaApp.current throws CancellationException once the session no
 * longer matches them. The download effect, the page renderer and the button handlers share
 * remembered state, so each sees what the others have set.
 */
package tz.co.julio.replica

import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Every step on a document's files runs only for the account and token it was opened under. */
internal fun ReplicaApp.current(owner: Int, credential: String) {
    // An owner of 0 or less fails too, as does a locked client. Throwing CancellationException
    // lets coroutine callers unwind as if cancelled, and the catch blocks in this file rethrow it
    // instead of showing it as an error.
    if (owner <= 0 || session.userId != owner || session.token != credential || session.clientLocked) throw CancellationException("Session changed")
}

/** Writes plain text as an A4 PDF, wrapped to the page's width and continued on new pages. */
internal fun writeTextPdf(text: String, file: File) {
    // The document must be closed even when writing fails, hence the finally below.
    val document = PdfDocument()
    val paint = Paint().apply { textSize = 11f; isAntiAlias = true }
    // Each source line is split into pieces that fit 499 points, the 595-point page width less two
    // 48-point margins; an empty line still yields one empty piece, so blank lines keep their
    // place.
    val lines = text.lines().flatMap { line ->
        var rest = line
        val parts = mutableListOf<String>()
        do {
            // coerceAtLeast(1) ensures progress: on an empty string, or a character wider than the
            // line, the loop still advances one character and then ends.
            val count = paint.breakText(rest, true, 499f, null).coerceAtLeast(1)
            parts += rest.take(count)
            rest = rest.drop(count)
        } while (rest.isNotEmpty())
        parts
    }
    try {
        // 50 lines of 15 points fit between the 48-point margins of an A4 page.
        lines.chunked(50).ifEmpty { listOf(emptyList()) }.forEachIndexed { index, chunk ->
            val page = document.startPage(PdfDocument.PageInfo.Builder(595, 842, index + 1).create())
            // The first baseline is at 60 points and each row sits 15 lower, so row 49 lands at
            // 795, 47 points above the bottom edge.
            chunk.forEachIndexed { row, line -> page.canvas.drawText(line, 48f, 60f + row * 15f, paint) }
            document.finishPage(page)
        }
        // The output stream is closed by use, and the document by the finally.
        file.outputStream().use(document::writeTo)
    } finally {
        document.close()
    }
}

/**
 * A file from a chat, opened on the phone: plain text shows in a lightweight editor, a PDF page by
 * page. A copy, converted or as it came, is saved where the person picks or goes into the draft.
 */
@Composable
fun ChatDocumentWorkspace(file: JSONObject, model: InboxModel, dismiss: () -> Unit) {
    val app = model.app
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Owner and token are captured once when the workspace opens; later session changes do not
    // update them, which is what lets ReplicaApp.current notice a switch.
    val owner = remember { app.session.userId }
    // Without a token or an open chat the dialog draws nothing.
    val credential = remember { app.session.token } ?: return
    val target = model.state.collectAsState().value.active ?: return
    val title = file.optString("title", "attachment")
    val mime = file.optString("mime_type", "application/octet-stream")
    val pdf = mime == "application/pdf"
    val local = remember { mutableStateOf<File?>(null) }
    val text = remember { mutableStateOf("") }
    val textReady = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf(false) }
    val page = remember { mutableIntStateOf(0) }
    val pages = remember { mutableIntStateOf(0) }
    val frame = remember { mutableStateOf<Bitmap?>(null) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    // The offered formats depend on the type: editable text can be saved as TXT, HTML or PDF, a
    // PDF as PNG, and anything else only as it came. The first entry is the default.
    val formats = when {
        ChatFiles.editableText(mime) -> listOf("txt", "html", "pdf", "original")
        pdf -> listOf("png", "original")
        else -> listOf("original")
    }
    val format = remember { mutableStateOf(formats.first()) }
    // Mime types for the picker; original falls back to the attachment's own type.
    val types = mapOf("txt" to "text/plain", "html" to "text/html", "pdf" to "application/pdf", "png" to "image/png")
    // The converted copy waits here while the person picks where it goes.
    val converted = remember { mutableStateOf<File?>(null) }
    // The suggested mime type follows the selected chip.
    val save = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(types[format.value] ?: mime)) { destination ->
        val source = converted.value ?: return@rememberLauncherForActivityResult
        // Cleared first so a later result cannot reuse the same file.
        converted.value = null
        // When the pick is cancelled, the converted file is deleted, unless it is the workspace's
        // own copy, which later saves and attaches still need.
        if (destination == null) {
            if (source != local.value) source.delete()
        } else {
            scope.launch { saveDocumentWithStatus(model, source, busy, app, destination, owner, credential, error, local) }
        }
    }
    // The workspace keeps its own copy of the download; a text is read for the editor once.
    LaunchedEffect(file.optString("id")) {
        try {
            // Both flags must allow the download: a missing download_ready counts as not ready,
            // and a missing saving_allowed counts as allowed.
            if (!(file.optBoolean("download_ready") && file.optBoolean("saving_allowed", true))) {
                throw IllegalArgumentException("The sender disabled downloads.")
            }
            // Without download_path, a path is built from the file's id; getString throws when
            // there is no id, and that ends up in the error text.
            val downloaded = model.api.download(context, file.optString("download_path", "library/resources/${file.getString("id")}/download"), title)
            val copy = app.copyDocumentToDownloads(title, downloaded, owner, credential)
            local.value = copy
            // Only editable text is read, on the IO dispatcher; textReady is set after the text is
            // in place, so the viewer never shows a partial value.
            if (ChatFiles.editableText(mime)) {
                text.value = withContext(Dispatchers.IO) { app.readTextForEditor(copy) }
                textReady.value = true
            }
        } catch (cancelled: CancellationException) {
            // Cancellation, including a failed session check, is rethrown so that leaving the
            // dialog shows no error.
            throw cancelled
        } catch (problem: Exception) {
            error.value = userMessage(problem)
        }
    }
    // Runs again when the local copy arrives and on every page change; non-PDF files return at
    // once.
    LaunchedEffect(local.value, page.intValue) {
        val copy = local.value?.takeIf { pdf } ?: return@LaunchedEffect
        // Clearing the old frame brings back the spinner while the new page renders.
        frame.value = null
        try {
            // Gives the page count and the bitmap; the count sets the pager's range.
            val (count, bitmap) = app.renderPdfPage(copy, owner, credential, page)
            pages.intValue = count
            frame.value = bitmap
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (problem: Exception) {
            error.value = userMessage(problem)
        }
    }
    // Outside taps and back presses are ignored while busy, as is the close button.
    Dialog({ if (!busy.value) dismiss() }, DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.systemBarsPadding().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge, maxLines = 1)
                    IconButton({ if (!busy.value) dismiss() }) { Icon(PhIcons.Default.Close, copyText("Close")) }
                }
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    val bitmap = frame.value
                    // Order matters: text wins over a PDF frame, and an error hides the spinner.
                    // The spinner shows while downloading or while a PDF page renders, and a
                    // downloaded file that is neither text nor PDF shows "Preview unavailable".
                    when {
                        textReady.value && editing.value ->
                            OutlinedTextField(text.value, { text.value = it }, Modifier.fillMaxSize(), label = { Text(copyText("Text")) })
                        textReady.value -> Text(text.value, Modifier.fillMaxSize().verticalScroll(rememberScrollState()))
                        bitmap != null -> Image(bitmap.asImageBitmap(), "Page ${page.intValue + 1}", Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                        error.value.isNotEmpty() -> {}
                        local.value == null || pdf -> CircularProgressIndicator()
                        else -> Text(copyText("Preview unavailable"))
                    }
                }
                // The pager appears once a PDF reports its page count; the buttons keep page
                // between 0 and pages − 1, so 3 pages read 1 / 3 to 3 / 3.
                if (pages.intValue > 0) Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton({ page.intValue-- }, enabled = page.intValue > 0) { Text(copyText("Previous")) }
                    Text("${page.intValue + 1} / ${pages.intValue}", Modifier.weight(1f))
                    TextButton({ page.intValue++ }, enabled = page.intValue < pages.intValue - 1) { Text(copyText("Next")) }
                }
                if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    formats.forEach { item ->
                        FilterChip(format.value == item, { format.value = item }, { Text(if (item == "original") copyText("Original") else item.uppercase()) })
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Editing changes only the in-memory text, which conversion and attaching are
                    // given.
                    if (textReady.value) OutlinedButton({ editing.value = !editing.value }) { Text(copyText(if (editing.value) "Done" else "Edit")) }
                    OutlinedButton(
                        {
                            // Nothing happens before the download has finished.
                            val source = local.value ?: return@OutlinedButton
                            error.value = ""
                            scope.launch {
                                try {
                                    // Conversion runs off the main thread; the result waits in
                                    // converted for the picker's callback.
                                    converted.value = withContext(Dispatchers.IO) { convertedDocument(app, format.value, source, owner, credential, text, frame) }
                                    // Original keeps the title; other formats get a name from
                                    // ChatFiles.outputName for the chosen extension.
                                    save.launch(if (format.value == "original") title else ChatFiles.outputName(title, format.value))
                                } catch (cancelled: CancellationException) {
                                    throw cancelled
                                } catch (problem: Exception) {
                                    error.value = userMessage(problem)
                                }
                            }
                        },
                        enabled = !busy.value && local.value != null,
                    ) { Text(copyText("Save copy")) }
                    // Attaching is given the captured owner and token along with the text and edit
                    // state; it is disabled while busy or before the local copy exists.
                    Button(
                        { error.value = ""; scope.launch { copyAttachmentToDraft(app, model, target, credential, dismiss, busy, owner, textReady, editing, title, text, local, error) } },
                        enabled = !busy.value && local.value != null,
                    ) { Text(copyText("Attach copy")) }
                }
            }
        }
    }
}
