/*
 * Carries an app update from a release check through a DownloadManager transfer, background
 * verification and the package installer, and exposes its progress as one state flow. check
 * fetches release metadata on an IO thread and decides whether to show the dialog, and download
 * hands the transfer to downloadRelease. A poll loop and refreshDownload turn DownloadManager rows
 * into phase and progress, and queue VerifyUpdateWorker once the bytes arrive. Shared preferences
 * hold the tracked download id, release JSON, delta choice and verification keys across restarts.
 * downloadRevision, bumped under metadataLock, marks which download start is current, and install
 * proceeds only from the ready phase.
 */
package tz.co.julio.replica

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.work.BackoffPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.Operation
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * The checking, installing and poll fields are plain vars with no lock, read and written by the
 * public methods and by coroutines on the main dispatcher.
 */
class AppUpdates(internal val app: ReplicaApp) {
    internal val prefs = app.getSharedPreferences("replica-updates", Context.MODE_PRIVATE)
    internal val manager = app.getSystemService(DownloadManager::class.java)
    private val mutex = Mutex()
    /**
     * SupervisorJob keeps one failed launch from cancelling the poll loop or other launches, and
     * Main.immediate runs a launched block at once when the caller is already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val _state = MutableStateFlow(AppUpdateState())
    internal val state: StateFlow<AppUpdateState> = _state
    private var checking = false
    private var installing = false
    private var poll: Job? = null
    /**
     * Starts from the persisted last_check so throttling survives restarts; 0 makes the next
     * automatic check due.
     */
    private var lastChecked = prefs.getLong("last_check", 0)
    /**
     * Bumped by every download start and every cancel, so a start whose generation no longer
     * matches knows it is stale; Volatile covers the read at the failure branch, which is outside
     * the lock.
     */
    @Volatile internal var downloadRevision = 0L
    /**
     * Read from preferences on every access; -1 when nothing is tracked, and callers treat only
     * positive ids as live.
     */
    internal val downloadId get() = prefs.getLong("download_id", -1)
    internal val metadataLock = Any()

    /**
     * Clearing the timestamp lets the next automatic check pass the throttle; in the background
     * that next check comes from foreground(true).
     */
    fun releaseHint() {
        lastChecked = 0
        prefs.edit().remove("last_check").apply()
        if (app.foreground) check()
    }

    /**
     * runCatching turns unparsable JSON into null, the same result as having no stored release.
     */
    internal fun savedRelease() = runCatching {
        prefs.getString("release", null)?.let { parseAppRelease(JSONObject(it)) }
    }.getOrNull()
    /**
     * Verified APK in internal storage, e.g. code 42 gives app-updates/Replica-42.apk.
     */
    internal fun readyFile(release: AppRelease) = File(app.filesDir, "app-updates/Replica-${release.code}.apk")
    /**
     * A stored delta counts only if this release still lists it and it passes valid for the
     * release code and byte size; otherwise null means the full APK.
     */
    internal fun savedDelta(release: AppRelease) = runCatching {
        prefs.getString("delta", null)?.let { parseDelta(JSONObject(it)) }
            ?.takeIf { release.deltas.contains(it) && it.valid(release.code, release.bytes) }
    }.getOrNull()

    /**
     * Named by release code in app-specific external storage, e.g. 42.apk for a full download or
     * 42.rpd.gz for a delta; null when that storage is unavailable.
     */
    internal fun sourceFile(release: AppRelease, delta: DeltaDownload? = savedDelta(release)) =
        app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.resolve(
            "replica-updates/${release.code}." + (if (delta == null) "apk" else "rpd.gz")
        )

    fun foreground(active: Boolean) {
        // Leaving the foreground stops only the poll loop; a check or download already launched
        // keeps running.
        if (!active) {
            poll?.cancel()
            poll = null
            return
        }
        // Refreshes once, then runs an automatic check that the throttle may skip.
        scope.launch {
            safeRefresh()
            check()
        }
        // Cancelling the previous loop first keeps a single poller even if foreground(true)
        // repeats.
        poll?.cancel()
        poll = scope.launch {
            while (isActive) {
                if (downloadId > 0) safeRefresh()
                delay(1500)
            }
        }
    }

    private suspend fun safeRefresh() {
        try {
            refreshDownload()
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            _state.update {
                it.copy(error = "Update progress is unavailable. Try again later.")
            }
        }
    }

    fun check(manual: Boolean = false) {
        val now = System.currentTimeMillis()
        // Automatic checks run at most every six hours.
        if (checking || (!manual && now - lastChecked < 21_600_000)) return
        // Set before launching so a second call returns early, and cleared only in finally.
        checking = true
        // A manual check opens the dialog; an automatic one leaves it as it was.
        _state.update { it.copy(checking = true, dialog = manual || it.dialog, error = null) }
        scope.launch {
            try {
                val release = withContext(Dispatchers.IO) { fetchRelease() }
                // The timestamp is written only after a fetch succeeds, so a failed fetch leaves
                // the next automatic check due.
                lastChecked = System.currentTimeMillis()
                prefs.edit().putLong("last_check", lastChecked).apply()
                if (release?.newer(BuildConfig.VERSION_CODE, Build.VERSION.SDK_INT) == true) {
                    // UpdatePolicy.remind gets the code and time stored by later(), so a postponed
                    // release may not reopen the dialog on automatic checks.
                    val due = manual || UpdatePolicy.remind(
                        release.code, prefs.getInt("skipped_code", 0),
                        prefs.getLong("skipped_at", 0), lastChecked
                    )
                    val saved = savedRelease()
                    // A tracked download for a different release code is stale and is discarded
                    // with its files.
                    if (downloadId > 0 && saved?.code != release.code) {
                        cancelDownload()
                    }
                    _state.update {
                        it.copy(
                            release = release, current = false, dialog = due || it.dialog,
                            phase = if (downloadId > 0) it.phase else "idle",
                        )
                    }
                } else if (release != null) {
                    _state.update {
                        it.copy(
                            release = release, current = release.code <= BuildConfig.VERSION_CODE,
                            dialog = manual, phase = "idle",
                            error = if (manual && release.code > BuildConfig.VERSION_CODE) {
                                "This update needs a newer Android version."
                            } else null
                        )
                    }
                } else if (manual) _state.update {
                    it.copy(dialog = true, error = "No published update is available. Try again later.")
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                if (manual) _state.update {
                    it.copy(
                        dialog = true,
                        error = if (exception is IOException)
                            "You're offline. Check for updates when connected."
                        else "Updates are unavailable. Try again later."
                    )
                }
            } finally {
                checking = false
                _state.update { it.copy(checking = false) }
            }
        }
    }

    fun open() {
        _state.update { it.copy(dialog = true, error = null) }
        // Fetches only when no release is known yet, so reopening does not refetch.
        if (_state.value.release == null) check(true)
    }
    fun notes(open: Boolean) = _state.update { it.copy(notes = open) }
    /**
     * Stores the postponed release code and time, which check and refreshDownload pass to
     * UpdatePolicy.remind.
     */
    fun later() {
        _state.value.release?.let {
            prefs.edit()
                .putInt("skipped_code", it.code)
                .putLong("skipped_at", System.currentTimeMillis())
                .apply()
        }
        dismiss()
    }
    fun dismiss() = _state.update { it.copy(dialog = false, notes = false) }

    fun download(wifiOnly: Boolean, fullOnly: Boolean = false) {
        val release = _state.value.release ?: return
        if (!release.newer(BuildConfig.VERSION_CODE, Build.VERSION.SDK_INT)) return
        // A download already tracked for this same release just reopens the dialog instead of
        // starting another.
        val saved = release.takeIf {
            it.newer(BuildConfig.VERSION_CODE, Build.VERSION.SDK_INT) && downloadId > 0 && savedRelease()?.code == it.code
        }
        if (saved != null) return open()
        if (state.value.phase == "starting") return
        // Taking a new generation under the lock makes this start current; a cancel in the
        // meantime bumps it again, which suppresses this start's failure message.
        val generation = synchronized(metadataLock) { ++downloadRevision }
        _state.update {
            it.copy(
                dialog = true, phase = "starting",
                transferBytes = release.bytes, delta = false, fallback = false, error = null
            )
        }
        scope.launch {
            try {
                withContext(Dispatchers.IO) { downloadRelease(this, release, fullOnly, wifiOnly, generation) }
                // Replaces starting with the real DownloadManager status.
                refreshDownload()
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                if (generation == downloadRevision) _state.update {
                    it.copy(
                        phase = "failed",
                        error = "Download could not start. Check your connection and free storage."
                    )
                }
            }
        }
    }

    private suspend fun refreshDownload() {
        withContext(Dispatchers.IO) {
            val id = downloadId.takeIf { it > 0 } ?: return@withContext
            val release = savedRelease() ?: return@withContext
            val delta = savedDelta(release)
            // Progress counts against the delta size when a delta is in use, otherwise the full
            // APK size.
            val total = delta?.bytes ?: release.bytes
            // A tracked release no longer newer than this build is discarded along with its files.
            if (release.code <= BuildConfig.VERSION_CODE) {
                cancelDownload()
                return@withContext
            }
            manager.query(DownloadManager.Query().setFilterById(id))?.use { rows ->
                if (!rows.moveToFirst()) {
                    _state.update {
                        it.copy(
                            phase = "failed", error = "Download is no longer available. Try again."
                        )
                    }
                    return@withContext
                }
                val status = rows.getInt(rows.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                val bytes = rows.getLong(rows.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                    .coerceAtLeast(0)
                var phase = when (status) {
                    DownloadManager.STATUS_RUNNING, DownloadManager.STATUS_PENDING -> "downloading"
                    DownloadManager.STATUS_PAUSED -> "paused"
                    DownloadManager.STATUS_FAILED -> "failed"
                    // Success becomes ready only when the verified hash equals the release sha256
                    // and the APK file exists; otherwise verification is still pending.
                    DownloadManager.STATUS_SUCCESSFUL ->
                        if (prefs.getString("verified", null) == release.sha256 && readyFile(release).isFile) "ready" else "verifying"
                    else -> "downloading"
                }
                // For a delta, any failure or verification error offers the full download instead
                // of the generic message.
                val deltaProblem = delta != null && (phase == "failed" || prefs.contains("verification_error"))
                val error = if (deltaProblem) {
                    "The smaller update is unavailable. You can download the full update instead."
                } else prefs.getString("verification_error", null) ?: if (phase == "failed")
                    "Download failed. Check your connection or storage, then retry." else null
                // The id is read again after the query; if a cancel or new download changed it
                // meanwhile, this result is dropped.
                if (id != downloadId) return@withContext
                // Prompt once per ready release, unless the user postponed it.
                val prompt = phase == "ready" && prefs.getInt("ready_prompt_code", 0) != release.code && UpdatePolicy.remind(
                    release.code, prefs.getInt("skipped_code", 0),
                    prefs.getLong("skipped_at", 0), System.currentTimeMillis()
                )
                if (prompt) {
                    prefs.edit().putInt("ready_prompt_code", release.code).apply()
                }
                _state.update {
                    it.copy(
                        release = release,
                        phase = if (it.phase == "installing") it.phase else error?.let { "failed" } ?: phase,
                        progress = (bytes.toFloat() / total).coerceIn(0f, 1f),
                        downloaded = bytes, transferBytes = total, delta = delta != null,
                        fallback = deltaProblem, error = error,
                        dialog = it.dialog || prompt
                    )
                }
                // Uses the KEEP policy, so polling every 1.5 seconds does not replace a
                // verification already queued.
                if (phase == "verifying" && error == null) scheduleVerification(id)
            }
        }
    }

    fun cancelDownload() {
        // Read before the keys are removed, because savedRelease and downloadId come from those
        // keys.
        val saved = savedRelease()
        val id = downloadId
        synchronized(metadataLock) {
            ++downloadRevision
            // Resolved before the delta key is removed so sourceFile picks the right extension.
            val delta = saved?.let { savedDelta(it) }
            prefs.edit().remove("download_id").remove("release").remove("delta")
                .remove("verified").remove("verification_error")
                .remove("completion_id").commit()
            // Failures removing the DownloadManager entry are ignored.
            if (id > 0) runCatching { manager.remove(id) }
            saved?.let { sourceFile(it, delta)?.delete(); readyFile(it).delete() }
        }
        // The queued verification and the notification with this id are cancelled too.
        WorkManager.getInstance(app).cancelUniqueWork("replica-update-verify")
        NotificationManagerCompat.from(app).cancel(908017)
        _state.update {
            it.copy(
                phase = "idle", progress = 0f, downloaded = 0, transferBytes = 0,
                delta = false, fallback = false, error = null
            )
        }
    }

    fun retry() {
        // Discards the tracked download and its files, then forces a manual check.
        cancelDownload()
        check(true)
    }
    fun downloadFull() {
        _state.value.release?.let {
            val wifi = prefs.getBoolean("wifi_only", false)
            // Committed synchronously before the cancel and the full-only restart, which reuses
            // the saved Wi-Fi preference.
            prefs.edit().putInt("delta_failed_code", it.code).commit()
            cancelDownload()
            download(wifi, true)
        }
    }

    internal fun downloadCompleted(id: Long) {
        // completion_id makes repeated calls for the same finished id do nothing.
        if (id != downloadId || prefs.getLong("completion_id", -1L) == id) return
        manager.query(DownloadManager.Query().setFilterById(id))?.use { row ->
            if (row.moveToFirst() && row.getInt(row.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) ==
                DownloadManager.STATUS_SUCCESSFUL) {
                // REPLACE restarts any verification already queued; get waits up to five seconds
                // for the enqueue and throws on timeout.
                scheduleVerification(id, completed = true)?.result?.get(5, TimeUnit.SECONDS)
                // Checked again because a cancel during the wait clears download_id.
                if (id == downloadId) prefs.edit().putLong("completion_id", id).commit()
            }
        }
    }

    internal fun scheduleVerification(
        id: Long, delayed: Boolean = false, completed: Boolean = false
    ): Operation? {
        // Stale ids are ignored, returning null.
        if (id != downloadId) return null
        // A single unique work name keeps at most one verification queued, retried with a linear
        // 30-second backoff.
        val request = OneTimeWorkRequestBuilder<VerifyUpdateWorker>()
            .setInputData(workDataOf("download_id" to id))
            .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
        if (delayed) request.setInitialDelay(10, TimeUnit.SECONDS)
        return WorkManager.getInstance(app).enqueueUniqueWork(
            "replica-update-verify",
            if (completed) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
            request.build()
        )
    }

    /**
     * The mutex makes calls through this instance verify one at a time.
     */
    internal suspend fun verify(id: Long): Boolean = mutex.withLock {
        withContext(Dispatchers.IO) { verifyDownload(id, this@AppUpdates) }
    }

    fun install(activity: MainActivity) {
        val release = savedRelease() ?: return
        if (!release.newer(BuildConfig.VERSION_CODE, Build.VERSION.SDK_INT)) return
        if (state.value.phase != "ready" || installing) return
        // Without install permission, opens the unknown-sources settings page for this package and
        // returns without installing.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            try {
                activity.externalFlow {
                    activity.startActivity(
                        Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:tz.co.julio.replica")
                        )
                    )
                }
            } catch (_: Exception) {
                _state.update {
                    it.copy(error = "Allow app updates for Ciao in Android settings.")
                }
            }
            return
        }
        // Set before launching, so a second tap while the coroutine starts is ignored.
        installing = true
        scope.launch {
            try {
                _state.update { it.copy(phase = "installing", error = null) }
                try {
                    val file = readyFile(release)
                    withContext(Dispatchers.IO) {
                        // Any exception from verifyInstall falls through to the failed state
                        // below.
                        verifyInstall(file, release)
                    }
                    // require throws IllegalArgumentException when the activity is no longer
                    // resumed, which ends in the failed state rather than starting the installer.
                    require(activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
                    // The authority has to match a FileProvider declared for this app, or
                    // getUriForFile throws.
                    val uri = FileProvider.getUriForFile(app, "tz.co.julio.replica.files", file)
                    activity.externalFlow {
                        activity.startActivity(
                            Intent(Intent.ACTION_VIEW)
                                .setDataAndType(uri, "application/vnd.android.package-archive")
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        )
                    }
                    // Returning to ready after the installer starts lets install be called again.
                    _state.update { it.copy(phase = "ready") }
                } catch (exception: CancellationException) {
                    throw exception
                } catch (_: Exception) {
                    _state.update {
                        it.copy(
                            phase = "failed",
                            error = "Update could not open. Download again or check Android install permissions."
                        )
                    }
                }
            } finally {
                installing = false
            }
        }
    }
}
