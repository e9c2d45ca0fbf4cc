/*
 * Runs once a download finishes: it checks that the download is still the current one for a newer
 * saved release, and checks its status with DownloadManager. It then hashes a full package, or
 * rebuilds the package from a delta against the installed APK, into a temp file. The result is
 * matched against the installed app, renamed into the ready path under metadataLock and recorded
 * in prefs. It returns false only when the query gives no cursor or the download has not finished
 * yet.
 */
package tz.co.julio.replica

import android.app.DownloadManager
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

// Checks a finished download (or applies its delta) and moves the result into place as the ready update.
internal suspend fun CoroutineScope.verifyDownload(downloadId: Long, updates: AppUpdates): Boolean {
    // Each of these early exits returns true without touching any files.
    if (downloadId != updates.downloadId) return true
    val release = updates.savedRelease() ?: return true
    if (release.code <= BuildConfig.VERSION_CODE) return true
    val delta = updates.savedDelta(release)
    val source = updates.sourceFile(release, delta) ?: return true
    val manager = updates.manager
    manager.query(DownloadManager.Query().setFilterById(downloadId))?.use { downloads ->
        if (!downloads.moveToFirst()) return true
        // A successful download goes on. A failed one returns true. Any other status returns
        // false.
        when (downloads.getInt(downloads.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))) {
            DownloadManager.STATUS_SUCCESSFUL -> Unit
            DownloadManager.STATUS_FAILED -> return true
            else -> return false
        }
    } ?: return false
    // Skips the work when this hash was already verified and its ready file still exists.
    if (updates.prefs.getString("verified", null) == release.sha256 && updates.readyFile(release).isFile) return true

    val output = updates.readyFile(release)
    output.parentFile?.mkdirs()
    // The temp file is created beside the output so that renameTo only has to move it within one
    // directory.
    val temp = File.createTempFile("replica-${release.code}-", ".part", output.parentFile)
    // Does nothing if a newer download replaced this one while verifying. Otherwise it stores the
    // error, clears verified, notes a failed delta and deletes any ready file.
    suspend fun recordFailure() {
        synchronized(updates.metadataLock) {
            if (downloadId != updates.downloadId) return
            val edit = updates.prefs.edit()
                .putString("verification_error", "Update verification failed. Download again.")
                .remove("verified")
            if (delta != null) edit.putInt("delta_failed_code", release.code)
            edit.commit()
            output.delete()
        }
    }
    try {
        if (delta == null) {
            require(source.length() == release.bytes) { "Update verification failed. Download again." }
            val digest = MessageDigest.getInstance("SHA-256")
            source.inputStream().use { input ->
                temp.outputStream().use { output ->
                    val buffer = ByteArray(65_536)
                    var total = 0L
                    while (true) {
                        ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // This cap applies during reading, even though the length was already
                        // checked above.
                        require(total <= release.bytes)
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                    }
                }
            }
            // Each byte becomes two lowercase hex digits, for example 0x0a becomes "0a", so 32
            // digest bytes give 64 characters.
            val hash = digest.digest().joinToString("") { "%02x".format(it) }
            require(hash == release.sha256) { "Update verification failed. Download again." }
        } else {
            // A delta is applied only when it was built from the running version code.
            require(delta.fromCode == BuildConfig.VERSION_CODE)
            DeltaPatch.apply(File(updates.app.applicationInfo.sourceDir), source, temp, delta, release.bytes, release.sha256) {
                ensureActive()
            }
        }
        if (!UpdatePackage.matches(updates.app, temp, release))
            throw IllegalArgumentException("This update does not match the installed Ciao. Download again.")
        synchronized(updates.metadataLock) {
            // The id is checked again under the lock because another download may have started
            // during verification.
            if (downloadId != updates.downloadId) {
                temp.delete()
                return true
            }
            check(temp.renameTo(output))
            updates.prefs.edit().putString("verified", release.sha256).remove("verification_error").commit()
        }
        if (downloadId == updates.downloadId) UpdateNotifications.ready(updates.app, release)
    } catch (exception: CancellationException) {
        throw exception
    } catch (_: Exception) {
        recordFailure()
    } finally {
        // After a successful rename the temp path no longer exists, so this delete leaves the
        // output untouched.
        temp.delete()
    }
    return true
}
