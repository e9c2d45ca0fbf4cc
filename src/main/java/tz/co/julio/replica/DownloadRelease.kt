/*
 * Starts an app update download through DownloadManager, picking a delta patch when the installed
 * APK exactly matches the delta's base and otherwise the full package. It first checks free
 * storage and that the update origin uses HTTPS, then builds the request. Under metadataLock it
 * drops the work if a newer request or a different release has taken over. Otherwise it saves the
 * release, the delta and the network choice in prefs, enqueues the download and stores its id.
 * Finally it records the transfer size in state and hands the id to scheduleVerification.
 */
package tz.co.julio.replica

import android.app.DownloadManager
import android.net.Uri
import android.os.Environment
import android.os.StatFs
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update

internal suspend fun AppUpdates.downloadRelease(
    scope: CoroutineScope,
    release: AppRelease,
    fullOnly: Boolean,
    wifiOnly: Boolean,
    revision: Long
) {
    // A delta is usable only if it starts from the version code of the running build.
    val delta = release.deltas.firstOrNull { it.fromCode == BuildConfig.VERSION_CODE }
    val installed = File(app.applicationInfo.sourceDir)
    // The full package is used when fullOnly is set, when a delta for this release code failed
    // before, when the app has split APKs, or when the installed APK's size or hash differs from
    // the delta's base. Hashing errors fall back to full, but cancellation is rethrown so the
    // coroutine still stops.
    val useDelta = !fullOnly && prefs.getInt("delta_failed_code", 0) != release.code &&
        app.applicationInfo.splitSourceDirs.isNullOrEmpty() && delta != null &&
        installed.isFile && installed.length() == delta.baseBytes &&
        try { DeltaPatch.hash(installed) { scope.ensureActive() } == delta.baseSha256 } catch (failure: CancellationException) { throw failure } catch (_: Exception) { false }
    val selectedDelta = if (useDelta) delta else null
    val file = sourceFile(release, selectedDelta) ?: error("Download storage is unavailable.")
    val storage = StatFs(app.filesDir.absolutePath)
    // Free space is sized from the full release even for a delta: a 50 MiB release needs more than
    // 132 MiB free.
    require(storage.availableBytes > release.bytes * 2 + 32L * 1_048_576L) { "Free some storage before updating." }
    require(app.api.origin.scheme == "https") { "A secure update connection is required." }
    val request = DownloadManager.Request(Uri.parse(app.api.origin.resolve(selectedDelta?.downloadPath(release.code) ?: release.downloadPath).toString()))
        .setTitle("Ciao ${release.version}")
        .setDescription(if (selectedDelta == null) "Downloading your app update" else "Downloading a smaller app update")
        .setMimeType(if (selectedDelta == null) "application/vnd.android.package-archive" else "application/octet-stream")
        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
        .setAllowedOverRoaming(false)
        .setDestinationInExternalFilesDir(app, Environment.DIRECTORY_DOWNLOADS, "replica-updates/${file.name}")
    if (wifiOnly) request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI)
    val id = synchronized(metadataLock) {
        // Checking and writing under the lock keeps a superseded or mismatched request from
        // overwriting metadata or enqueuing.
        if (revision != downloadRevision || _state.value.release?.sha256 != release.sha256) return
        file.parentFile?.mkdirs()
        if (file.exists()) file.delete()
        // commit() writes synchronously, so the release is stored before enqueueing, and results
        // left from an earlier download are cleared.
        prefs.edit().putString("release", release.toJson().toString())
            .putString("delta", selectedDelta?.toJson()?.toString())
            .putBoolean("wifi_only", wifiOnly).remove("verified").remove("completion_id").remove("verification_error").commit()
        val id = manager.enqueue(request)
        prefs.edit().putLong("download_id", id).commit()
        id
    }
    _state.update { it.copy(transferBytes = selectedDelta?.bytes ?: release.bytes, delta = selectedDelta != null) }
    scheduleVerification(id, true)
}
