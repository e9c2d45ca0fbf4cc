package tz.co.julio.replica

import android.net.Uri
import java.io.File

/** Voice-note store kept in the "private-audio" media folder, apart from playback files. */
class OfflineAudio(private val app: ReplicaApp) {
    suspend fun playable(url: String?): Uri =
        RetainedFiles.playable(app, requireNotNull(url) { "This voice note is not available." }, null, null, "private-audio")

    /**
     * Deletes the transient playback files; voice notes in "private-audio" are removed only by
     * clear().
     */
    fun clearPlayback() {
        // Only regular files are deleted. Subfolders stay, and a missing folder makes listFiles
        // null, so nothing happens.
        File(app.cacheDir, "audio-playback").listFiles()?.filter { it.isFile }?.forEach { it.delete() }
    }

    suspend fun clear() { app.mediaManager.clearFolder("private-audio") }
}
