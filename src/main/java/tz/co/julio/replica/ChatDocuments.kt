/*
 * Builds a file in the requested format inside a downloads folder under the app cache: plain text,
 * HTML made from the text, a text PDF, or a PNG of the rendered page bitmap. For "original", it
 * returns the source file unchanged. Unknown formats throw.
 */
package tz.co.julio.replica

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import java.io.File

internal suspend fun convertedDocument(
    app: ReplicaApp,
    format: String,
    source: File,
    owner: Int,
    credential: String,
    text: MutableState<String>,
    frame: MutableState<Bitmap?>
): File {
    // app.current runs with the same owner and credential before anything is written, and again
    // after each branch makes its file.
    app.current(owner, credential)
    // mkdirs does nothing when the folder already exists. Each output gets a random UUID name, so
    // repeated conversions get distinct files.
    val out = File(app.cacheDir, "downloads").apply { mkdirs() }
    return when (format) {
        "txt" -> File(out, "${java.util.UUID.randomUUID()}.txt").apply {
            writeText(text.value, Charsets.UTF_8)
            app.current(owner, credential)
        }
        "html" -> File(out, "${java.util.UUID.randomUUID()}.html").apply {
            writeText(DocumentFormats.html(text.value), Charsets.UTF_8)
            app.current(owner, credential)
        }
        "pdf" -> File(out, "${java.util.UUID.randomUUID()}.pdf").apply {
            writeTextPdf(text.value, this)
            app.current(owner, credential)
        }
        "png" -> File(out, "${java.util.UUID.randomUUID()}.png").apply {
            // A PNG needs the rendered page. While frame is null, this throws with the wait
            // message.
            val bitmap = requireNotNull(frame.value) { "Wait for the PDF page." }
            outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            app.current(owner, credential)
        }
        "original" -> source.also { app.current(owner, credential) }
        else -> error("Unsupported conversion")
    }
}
