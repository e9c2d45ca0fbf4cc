/*
 * Saves the editor's current text as a UTF-8 file under the cache "downloads" folder.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import java.io.File
import java.util.UUID
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ReplicaApp.writeTextToDownloads(title: String, text: MutableState<String>): File = withContext(Dispatchers.IO) {
    // The UUID prefix keeps repeated saves of one title from overwriting each other.
    File(cacheDir, "downloads/${UUID.randomUUID()}-${ChatFiles.outputName(title, "txt")}").apply { writeText(text.value, Charsets.UTF_8) }
}
