/*
 * Keeps each signed-in user's retained media files in two private folders, with one database
 * record per file holding its folder, size, last access time and pin flag. Background retention
 * jobs fetch copies through a two-permit semaphore, and each job checks the session again before
 * it fetches. `remember` and `touch` write records, and `remember` then calls `trim`, which
 * deletes candidate files until the bytes on disk fit the storage policy limit. Eviction removes
 * the file, its record and the in-memory cache entries together, while `clearFolder` and `remove`
 * stop if the account changes partway through. A short-lived authorization map and striped mutexes
 * let callers skip repeated checks and serialize work per key.
 */
package tz.co.julio.replica

import android.net.ConnectivityManager
import android.os.SystemClock
import java.io.File
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

class ReplicaMediaManager(private val app: ReplicaApp) {
    private val trimMutex = Mutex()
    /**
     * Striped locks: different keys whose hashes fall in the same slot share one mutex.
     */
    private val resourceLocks = Array(32) { Mutex() }
    internal val folders = setOf("private-media", "private-audio")
    internal val playbacks = PlaybackCopies()
    private val retentionScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val retentions = mutableMapOf<String, Job>()
    /**
     * At most two retention fetches run at once.
     */
    val transfers = Semaphore(2)
    /**
     * The third argument makes the map access-ordered, so each read moves an entry to the end, and
     * once an insert pushes the size past 400 the least recently used key is dropped.
     */
    private val validations = Collections.synchronizedMap(object : LinkedHashMap<String, Long>(128, .75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Long>) = size > 400
    })

    /**
     * Cancels without waiting for the jobs to finish, unlike `stopRetention`.
     */
    @Synchronized fun cancelRetention() { retentions.values.forEach(Job::cancel); retentions.clear() }

    /**
     * The jobs are copied and cleared under the monitor, but joined after leaving it, because
     * `joinAll` suspends and cannot run inside `synchronized`.
     */
    suspend fun stopRetention() {
        synchronized(this) {
            val jobs = retentions.values.toList()
            retentions.clear()
            jobs.forEach(Job::cancel)
            jobs
        }.joinAll()
    }

    /**
     * Returns silently if the URL is not private media, there is no user or token, the client is
     * locked, or `validUntil` has already passed; the default means the copy never expires.
     */
    fun retain(url: String, version: String, mime: String, validUntil: Long = Long.MAX_VALUE) {
        val owner = app.session.userId
        val bearer = app.session.token
        val safe = app.api.privateMedia(url) ?: return
        if (owner <= 0 || bearer == null || app.session.clientLocked || System.currentTimeMillis() >= validUntil) return
        val key = MediaCachePolicy.key(owner, safe.toString(), version)
        synchronized(this) {
            // A still-active job for the same owner, URL and version is not duplicated, while a
            // finished or cancelled one is replaced.
            if (retentions[key]?.isActive == true) return
            // Started lazily so the job is stored in the map before it can run.
            retentions[key] = retentionScope.launch(start = CoroutineStart.LAZY) {
                transfers.withPermit {
                    // The session is checked again after the permit is won, since the user may
                    // have changed while the job was queued.
                    if (app.session.userId != owner || app.session.token != bearer || app.session.clientLocked || System.currentTimeMillis() >= validUntil) return@withPermit
                    // A copy that cannot be kept now is fetched again when next played.
                    runCatching { RetainedFiles.retain(app, url, version, mime, "private-media", validUntil) }
                }
            }
            retentions[key]!!.start()
        }
    }

    suspend fun touch(file: File, mime: String, owner: Int) = withContext(Dispatchers.IO) {
        if (app.session.userId == owner && !app.session.clientLocked) {
            val dao = app.history.database.records()
            // A file seen for the first time gets a full record through `remember`, which also
            // trims; a known file only has its access time bumped.
            if (dao.mediaRecord(owner, file.name) == null) remember(file, mime, owner)
            else dao.touchMedia(owner, file.name, System.currentTimeMillis())
        }
    }

    suspend fun evict(key: String, owner: Int = app.session.userId): Unit = withContext(Dispatchers.IO) {
        if (owner <= 0) return@withContext
        val dao = app.history.database.records()
        val row = dao.mediaRecord(owner, key)
        // Only keys of 64 lowercase hex characters name files in the media folders.
        if (Regex("[a-f0-9]{64}").matches(key)) {
            (row?.folder?.takeIf { it in folders }?.let { setOf(it) } ?: folders).forEach { File(File(app.filesDir, it), key).delete() }
            dao.removeMedia(owner, key)
        }
        // Caches are cleared even when the key does not match the file pattern.
        validations.remove(key)
        app.media.invalidate(key)
        playbacks.invalidate(key)
    }

    suspend fun clearFolder(folder: String) = withContext(Dispatchers.IO) {
        require(folder in folders)
        val owner = app.session.userId
        val session = app.session.token
        // Retention is stopped first so running fetches cannot add files while the folder is being
        // cleared.
        stopRetention()
        entries().filter { it.folder == folder }.forEach {
            // Throws `IllegalStateException` and stops the loop; entries already evicted stay
            // gone.
            check(app.session.userId == owner && app.session.token == session && !app.session.clientLocked) { "Account changed" }
            evict(it.key, owner)
        }
    }

    fun recentlyAuthorized(key: String): Boolean {
        // Uses the monotonic clock: a key authorized at 100000 ms is still recent at 159999 and
        // not at 160000. An unknown key is never recent.
        return SystemClock.elapsedRealtime() - (validations[key] ?: return false) < 60_000
    }
    fun authorized(key: String) { validations[key] = SystemClock.elapsedRealtime() }

    suspend fun <T> serialized(key: String, block: suspend () -> T): T {
        // Clearing the sign bit keeps the index non-negative, so hashCode -5 becomes 2147483643,
        // which maps to slot 27.
        val lock = resourceLocks[(key.hashCode() and Int.MAX_VALUE) % resourceLocks.size]
        // `Mutex` is not reentrant, so the block must not call `serialized` again for a key in the
        // same slot.
        lock.withLock { return block() }
    }

    suspend fun policy(): MediaStoragePolicy {
        val value = app.history.read("storage-policy")
        return MediaStoragePolicy(
            limitMb = value?.optInt("limit_mb", 512)?.takeIf { it in setOf(256, 512, 1024, 2048) } ?: 512,
            wifiImages = value?.optBoolean("wifi_images", true) ?: true,
            mobileImages = value?.optBoolean("mobile_images", true) ?: true,
            dataSaver = value?.optBoolean("data_saver") ?: false,
        )
    }

    suspend fun policy(value: MediaStoragePolicy) {
        require(value.limitMb in setOf(256, 512, 1024, 2048))
        app.history.save("storage-policy", json(
            "limit_mb" to value.limitMb,
            "wifi_images" to value.wifiImages,
            "mobile_images" to value.mobileImages,
            "data_saver" to value.dataSaver,
        ))
        // Trims at once so a lowered limit takes effect immediately.
        trim()
    }

    suspend fun allowAutomatic(): Boolean {
        val manager = app.getSystemService(ConnectivityManager::class.java)
        // Passes whether the network is metered and whether data saver restricts background data.
        return policy().allowsAutomatic(manager.isActiveNetworkMetered, manager.restrictBackgroundStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED)
    }

    suspend fun remember(file: File, mime: String, owner: Int) = withContext(Dispatchers.IO) {
        // Skips silently when the owner is not the current user or the cache belongs to another
        // session.
        if (owner != app.session.userId || !app.session.cacheBelongsToSession(owner)) return@withContext
        require(file.parentFile?.name in folders && file.name.matches(Regex("[a-f0-9]{64}")))
        val dao = app.history.database.records()
        val existing = dao.mediaRecord(owner, file.name)
        // Keeps the existing pin flag and records the file's current length and the current time.
        dao.media(RetainedMediaRecord(owner, file.name, file.parentFile!!.name, mime, file.length(), System.currentTimeMillis(), existing?.pinned ?: false))
        // Protects the file just recorded from being deleted by its own trim.
        trim(protect = file.name)
    }

    suspend fun usage(): Map<String, Long> = withContext(Dispatchers.IO) {
        val snapshot = app.history.database.records().media(app.session.userId).filter { File(File(app.filesDir, it.folder), it.key).isFile }
        val rows = linkedMapOf("Photos" to 0L, "Videos" to 0L, "Voice notes" to 0L, "Other saved media" to 0L)
        snapshot.forEach { item ->
            val key = when {
                item.mime.startsWith("image/") -> "Photos"
                item.mime.startsWith("video/") -> "Videos"
                item.mime.startsWith("audio/") -> "Voice notes"
                else -> "Other saved media"
            }
            rows[key] = rows.getValue(key) + item.size
        }
        val actualBytes = snapshot.sumOf { File(File(app.filesDir, it.folder), it.key).length() }
        // Any bytes on disk beyond the recorded sizes go to "Other saved media", and a shortfall
        // adds nothing: recorded 1000 and actual 1200 adds 200, while actual 900 adds 0.
        rows["Other saved media"] = rows.getValue("Other saved media") + (actualBytes - snapshot.sumOf { it.size }).coerceAtLeast(0L)
        rows
    }

    suspend fun pin(key: String, pinned: Boolean): Unit = withContext(Dispatchers.IO) {
        app.history.database.records().pinMedia(app.session.userId, key, pinned)
    }

    /**
     * Only rows whose file exists, sorted with the most recently accessed first.
     */
    suspend fun entries() = withContext(Dispatchers.IO) {
        app.history.database.records().media(app.session.userId)
            .filter { it.folder in folders && it.key.matches(Regex("[a-f0-9]{64}")) && File(File(app.filesDir, it.folder), it.key).isFile }
            .sortedByDescending { it.accessed }
    }

    suspend fun remove(key: String): Unit = withContext(Dispatchers.IO) {
        val owner = app.session.userId
        val bearer = app.session.token
        // An unknown key, or one whose file is missing, does nothing.
        entries().firstOrNull { it.key == key }?.let {
            check(app.session.userId == owner && app.session.token == bearer && !app.session.clientLocked)
            evict(it.key, owner)
        }
    }

    /**
     * Trims run one at a time so two passes cannot both count and delete the same files.
     */
    suspend fun trim(protect: String? = null) = trimMutex.withLock {
        withContext(Dispatchers.IO) {
        val owner = app.session.userId
        val limit = policy().bytes
        val rows = app.history.database.records().media(owner)
            .filter { it.folder in folders && it.key.matches(Regex("[a-f0-9]{64}")) }
        val existing = rows.mapNotNull { row -> File(File(app.filesDir, row.folder), row.key).takeIf(File::isFile)?.let { row to it } }
        // The total comes from lengths on disk, not from the recorded sizes.
        var total = existing.sumOf { it.second.length() }
        val filesByKey = existing.associate { it.first.key to it.second }
        mediaTrimCandidates(existing.map { it.first }, protect).forEach { row ->
            if (total <= limit) return@forEach
            val target = filesByKey[row.key] ?: return@forEach
            val size = target.length()
            // The record is removed only if the delete succeeds; a failed delete leaves the total
            // unchanged, so later candidates are still tried.
            if (target.delete()) { total -= size; app.history.database.records().removeMedia(owner, row.key) }
        }
    }
    }
}
