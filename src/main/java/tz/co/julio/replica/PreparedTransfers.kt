/*
 * Keeps a per-user list of prepared uploads in the history store, keeps each upload's file bytes
 * encrypted on disk, and hands the work to WorkManager. stage turns a request into a content-hash
 * id, writes encrypted blobs, saves a "running" row and returns the id; schedule enqueues a
 * PreparedTransferWorker for that id. payload rebuilds the request from disk and checks it against
 * the saved sizes and hashes. update, defer and progress take the caller's owner and credential
 * and do nothing once the session user or token has changed. One mutex serialises every
 * read-modify-write of the stored list, and state mirrors the saved list for the current user.
 */
package tz.co.julio.replica

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

class PreparedTransfers(private val app: ReplicaApp) {
    /**
     * Kotlin's Mutex is not reentrant, so a method holding it must not call another locked method;
     * consumeResources releases it before calling remove.
     */
    private val mutex = Mutex()
    /**
     * Only save and the in-memory-only progress update write this, so it reflects the stored rows
     * of the session user plus transient progress fields.
     */
    val state = MutableStateFlow<List<JSONObject>>(emptyList())
    internal val execution = Mutex()
    /**
     * A missing record or a missing "items" array both yield an empty list.
     */
    private suspend fun rows(owner: Int = app.session.userId): List<JSONObject> =
        (app.history.read("prepared-transfers", owner) as JSONObject?)?.optJSONArray("items")?.objects().orEmpty()

    private suspend fun save(rows: List<JSONObject>, owner: Int = app.session.userId) {
        app.history.save("prepared-transfers", json("items" to JSONArray(rows)), owner)
        // Writes made for an owner who is no longer the session user are stored but do not replace
        // the visible list.
        if (app.session.userId == owner) state.value = rows
    }

    /**
     * Does nothing without a signed-in, unlocked session; rows the recovery policy flags lose
     * their result and return to "waiting" so they are sent again.
     */
    suspend fun restore(): Unit = mutex.withLock {
        val owner = app.session.userId
        val authorization = app.session.token
        if (owner <= 0 || authorization == null || app.session.clientLocked) return@withLock
        val restored = rows(owner).map { row ->
            if (TransferRecoveryPolicy.needsRestage(row, System.currentTimeMillis(), AccountIsolation.fingerprint(authorization))) {
                JSONObject(row.toString()).apply { remove("result"); put("state", "waiting") }
            } else row
        }
        // If the user or token changed during the read, nothing is saved, cleaned or scheduled.
        if (owner != app.session.userId || authorization != app.session.token) return@withLock
        save(restored, owner)
        // Delete staged blobs older than five minutes that no retained row references.
        val referenced = restored.flatMap { row -> row.partsOf().indices.map { "${row.optString("id")}-$it" } }.toSet()
        File(app.filesDir, "prepared-transfers/$owner").listFiles().orEmpty().filter {
            it.isFile && it.name.matches(Regex("[a-f0-9]{64}-[0-9]+([.]tmp)?")) && it.name !in referenced &&
                it.lastModified() < System.currentTimeMillis() - 5 * 60_000L
        }.forEach { it.delete() }
        // Requeued work uses the KEEP policy in schedule, so a job already enqueued for the same
        // owner and id is not duplicated.
        restored.filter { it.optString("state") in listOf("running", "waiting") }.forEach { schedule(it.getString("id")) }
    }

    suspend fun record(id: String): JSONObject? = mutex.withLock { rows().firstOrNull { it.optString("id") == id } }

    suspend fun consumeResources(ids: List<String>) {
        // Ids are collected under the lock and removed after it is released, because remove takes
        // the same lock.
        val completed = mutex.withLock {
            rows().filter { val resourceId = it.optJSONObject("result")?.optJSONObject("resource")?.optString("id"); resourceId != null && ids.contains(resourceId) }
                .map { it.getString("id") }
        }
        completed.forEach { remove(it) }
    }

    suspend fun stage(
        path: String, parts: List<Pair<String, UploadBytes>>,
        fields: List<Pair<String, String>>, target: String?, expectedOwner: Int, credential: String?
    ): String = mutex.withLock {
        // The caller's owner and token must still be the session's and the cache must belong to
        // it; otherwise nothing is written.
        if (expectedOwner <= 0 || expectedOwner != app.session.userId || credential == null || credential != app.session.token ||
            !app.session.cacheBelongsToSession(expectedOwner) || app.session.clientLocked
        ) throw CancellationException("Session changed")
        val described = parts.map { (field, file) ->
            json("field" to field, "name" to file.name, "mime" to file.mime, "size" to file.bytes.size, "hash" to hash(file.bytes))
        }
        val material = json(
            "path" to path,
            "parts" to JSONArray(described),
            "fields" to JSONArray(fields.map { JSONArray(listOf(it.first, it.second)) }), "target" to target
        )
        // The id is a SHA-256 of the path, part descriptions, fields and target, so staging
        // identical input twice yields the same id and reuses the existing row and blobs.
        val id = hash(material.toString().toByteArray(Charsets.UTF_8))
        val current = rows(expectedOwner)
        if (current.any { it.optString("id") == id }) {
            val refreshed = current.map { row ->
                if (row.optString("id") != id) row else JSONObject(row.toString()).put("state", if (row.has("result")) "complete" else "running")
            }
            save(refreshed, expectedOwner)
            return@withLock id
        }
        val active = current.count { it.optString("state") != "complete" }
        // Allows at most 8 rows that are not "complete"; with 8 already pending, the ninth is
        // refused before any file is written.
        if (active >= 8) throw IllegalArgumentException("Finish or remove an existing upload first.")
        val addedBytes = parts.sumOf { it.second.bytes.size.toLong() }
        var retained = current
        while (true) {
            val retainedBytes = retained.sumOf { row -> row.partsOf().sumOf { part -> part.optLong("size") } }
            // Limits are 12 rows and 150 MiB of recorded part sizes; with 140 MiB retained and 20
            // MiB added, completed rows are dropped in list order until the total is at most 150
            // MiB.
            if (retained.size < 12 && retainedBytes + addedBytes <= 150L * 1024 * 1024) break
            // Evict the first completed row until the new upload fits; unfinished rows are never evicted.
            val oldest = retained.firstOrNull { it.optString("state") == "complete" } ?: throw IllegalStateException("Retained uploads are full. Remove an upload before adding more.")
            retained = retained.filterNot { it.optString("id") == oldest.optString("id") }
        }
        val directory = File(app.filesDir, "prepared-transfers/$expectedOwner").apply { mkdirs() }
        try {
            parts.forEachIndexed { index, (_, upload) ->
                val destination = File(directory, "$id-$index")
                val temporary = File(directory, "$id-$index.tmp")
                // Encrypted bytes go to a ".tmp" name first and are renamed, so an interrupted
                // write leaves only a temporary file for restore to delete later.
                temporary.writeBytes(app.session.encryptBytes(upload.bytes))
                if (!temporary.renameTo(destination)) throw IllegalStateException("Could not retain this upload.")
            }
            // The session is checked again after the writes; on any failure every blob and
            // temporary file for this id is deleted and the error rethrown.
            if (expectedOwner != app.session.userId || credential != app.session.token || app.session.clientLocked) throw CancellationException("Session changed")
        } catch (error: Exception) {
            parts.indices.forEach { File(directory, "$id-$it").delete(); File(directory, "$id-$it.tmp").delete() }
            throw error
        }
        val row = json(
            "id" to id, "owner" to expectedOwner, "path" to path,
            "parts" to JSONArray(described),
            "fields" to JSONArray(fields.map { JSONArray(listOf(it.first, it.second)) }), "target" to target,
            "state" to "running", "created" to System.currentTimeMillis()
        )
        save(retained + row, expectedOwner)
        // Files of evicted rows are deleted only after the new list is saved.
        current.filterNot { it in retained }.forEach { deleteFiles(it, expectedOwner) }
        id
    }

    suspend fun update(id: String, status: String, result: JSONObject? = null, owner: Int = app.session.userId, credential: String? = app.session.token): Unit = mutex.withLock {
        if (owner != app.session.userId || credential != app.session.token) return@withLock
        save(rows(owner).map {
            if (it.optString("id") != id) return@map it
            JSONObject(it.toString()).put("state", status).apply {
                // A result also records the completion time and a fingerprint of the credential
                // that produced it.
                if (result != null) { put("result", result); put("completed_at", System.currentTimeMillis()); credential?.let { put("authorization", AccountIsolation.fingerprint(it)) } }
            }
        }, owner)
    }

    suspend fun invalidate(id: String) = mutex.withLock {
        val owner = app.session.userId
        save(rows(owner).map { row ->
            if (row.optString("id") != id) row else JSONObject(row.toString()).apply { remove("result"); put("state", "failed") }
        }, owner)
    }

    suspend fun payload(id: String): Triple<JSONObject, List<Pair<String, UploadBytes>>, List<Pair<String, String>>> = mutex.withLock {
        // The id must be 64 lowercase hex characters; single throws if the row is missing or
        // duplicated.
        require(id.matches(Regex("[a-f0-9]{64}")))
        val owner = app.session.userId
        val row = rows(owner).single { it.optString("id") == id }
        check(row.optInt("owner") == owner && app.session.userId == owner && app.session.cacheBelongsToSession(owner) && !app.session.clientLocked)
        val files = row.getJSONArray("parts").objects().mapIndexed { index, part ->
            val plain = app.session.decryptBytes(File(app.filesDir, "prepared-transfers/$owner/$id-$index").readBytes())
            // Each decrypted part must match the size and SHA-256 recorded at staging, otherwise
            // the user is asked to choose the file again.
            if (plain.size != part.optInt("size") || hash(plain) != part.optString("hash")) throw IllegalStateException("The retained file is incomplete. Choose it again.")
            part.getString("field") to UploadBytes(plain, part.getString("mime"), part.getString("name"))
        }
        val fields = row.getJSONArray("fields")
        val values = (0 until fields.length()).map { fields.getJSONArray(it).let { field -> field.getString(0) to field.getString(1) } }
        Triple(row, files, values)
    }

    suspend fun remove(id: String): Unit = mutex.withLock {
        val owner = app.session.userId
        val rows = rows(owner)
        val row = rows.firstOrNull { it.optString("id") == id } ?: return@withLock
        save(rows.filterNot { it.optString("id") == id }, owner)
        deleteFiles(row, owner)
        // Entries in the draft's "uploads" object whose value equals this row's result upload_id
        // are removed, then the queued job is cancelled.
        row.optJSONObject("result")?.optString("upload_id")?.let { uploadId ->
            val draft = app.history.read("moment:draft", owner) as JSONObject?
            if (draft != null) {
                draft.optJSONObject("uploads")?.let { uploads -> uploads.keys().asSequence().filter { uploads.optString(it) == uploadId }.toList().forEach(uploads::remove) }
                app.history.save("moment:draft", draft, owner)
            }
        }
        WorkManager.getInstance(app).cancelUniqueWork("replica-transfer:$owner:$id")
    }

    suspend fun defer(id: String, seconds: Long, owner: Int, credential: String?): Unit = mutex.withLock {
        if (owner != app.session.userId || credential != app.session.token) return@withLock
        save(rows(owner).map {
            // The delay is clamped to 0–3600 seconds; a request for 5000 seconds sets the retry
            // time one hour ahead.
            if (it.optString("id") != id) it else JSONObject(it.toString()).put("retry_not_before", System.currentTimeMillis() + seconds.coerceIn(0, 3600) * 1000L)
        }, owner)
    }

    /**
     * Reads the in-memory state without the lock; a missing row or a past retry time gives zero
     * delay, and retries back off exponentially from 30 seconds on a connected network.
     */
    fun schedule(id: String) {
        val row = state.value.firstOrNull { it.optString("id") == id && it.optInt("owner") == app.session.userId }
        val delay = ((row?.optLong("retry_not_before") ?: 0L) - System.currentTimeMillis()).coerceAtLeast(0L)
        WorkManager.getInstance(app).enqueueUniqueWork(
            "replica-transfer:${app.session.userId}:$id", ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<PreparedTransferWorker>().setInputData(workDataOf("owner" to app.session.userId, "id" to id)).addTag("replica-transfer")
                .setInitialDelay(delay, TimeUnit.MILLISECONDS).setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS).build()
        )
    }

    fun clearVisible() { state.value = emptyList() }

    fun progress(id: String, value: UploadProgress, owner: Int, credential: String?) {
        if (owner != app.session.userId || credential != app.session.token) return
        // Progress is only applied to state and never saved, so it is gone after the next save or
        // restore.
        state.update { rows -> rows.map {
            if (it.optInt("owner") != owner || it.optString("id") != id) it else JSONObject(it.toString()).put("sent", value.sent).put("total", value.total).put("stage", value.stage)
        } }
    }

    suspend fun clearOwner(): Unit = mutex.withLock {
        val owner = app.session.userId
        if (owner <= 0) return@withLock
        File(app.filesDir, "prepared-transfers/$owner").listFiles().orEmpty().filter {
            it.isFile && it.name.matches(Regex("[a-f0-9]{64}-[0-9]+([.]tmp)?"))
        }.forEach { it.delete() }
        save(emptyList(), owner)
        // The tag is shared by every owner's transfers, so this cancels queued work for all users,
        // not just the current one.
        WorkManager.getInstance(app).cancelAllWorkByTag("replica-transfer")
    }

    private fun deleteFiles(row: JSONObject, owner: Int) {
        val id = row.optString("id")
        // Files are deleted only for a 64-hex id, so a malformed id cannot build a path outside
        // the owner's directory.
        if (id.matches(Regex("[a-f0-9]{64}"))) row.partsOf().indices.forEach { File(app.filesDir, "prepared-transfers/$owner/$id-$it").delete() }
    }
    private fun JSONObject.partsOf(): List<JSONObject> = optJSONArray("parts")?.objects().orEmpty()
    /**
     * Produces 64 lowercase hex characters, the id format the regexes above accept.
     */
    private fun hash(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
