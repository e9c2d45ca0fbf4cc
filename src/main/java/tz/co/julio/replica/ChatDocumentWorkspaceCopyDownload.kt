/*
 * Copies a content or file URI into a uniquely named file under the cache "downloads" folder on
 * the IO dispatcher. It calls current before and after the copy, and deletes the source even when
 * the copy throws.
 */
package tz.co.julio.replica

import android.net.Uri
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ReplicaApp.copyDocumentToDownloads(title: String, source: Uri, owner: Int, credential: String): File = withContext(Dispatchers.IO) {
    current(owner, credential)
    val folder = File(cacheDir, "downloads").apply { mkdirs() }
    // Keeps only the last path segment and maps other characters to underscores, so "docs/my
    // report.pdf" becomes "my_report.pdf"; a title ending in '/' leaves nothing and becomes
    // "document".
    val name = title.substringAfterLast('/').substringAfterLast('\\').replace(Regex("[^a-zA-Z0-9._-]"), "_").take(140).ifBlank { "document" }
    // The UUID prefix keeps two copies of the same title from overwriting each other.
    val target = File(folder, "${UUID.randomUUID()}-$name")
    try {
        contentResolver.openInputStream(source)?.use { input -> target.outputStream().use { output -> input.copyTo(output) } } ?: error("File unavailable")
        current(owner, credential)
    } finally {
        // The source is removed whether or not the copy succeeded.
        if (source.scheme == "file") source.path?.let(::File)?.delete() else contentResolver.delete(source, null, null)
    }
    target
}
