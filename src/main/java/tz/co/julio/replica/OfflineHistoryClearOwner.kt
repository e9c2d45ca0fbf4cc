/*
 * Wipes all local data for a positive owner id: its media list is read first, six owner tables are
 * cleared in one transaction, then the matching media files are deleted from app storage.
 */
package tz.co.julio.replica

import java.io.File

internal suspend fun OfflineHistory.clearOwnerBody(owner: Int) {
    if (owner <= 0) return
    val retained = dao.media(owner)
    database.runInTransaction {
        dao.deleteOwnerHistory(owner)
        dao.deleteOwnerOutbox(owner)
        dao.deleteOwnerMessages(owner)
        dao.deleteOwnerMedia(owner)
        dao.deleteOwnerTombstones(owner)
        dao.deleteOwnerRanges(owner)
    }
    // Only delete files in private folders whose names look like content hashes.
    retained.forEach { media ->
        if (media.folder in setOf("private-media", "private-audio") && media.key.matches(Regex("[a-f0-9]{64}")))
            app?.let { File(File(it.filesDir, media.folder), media.key).delete() }
    }
}
