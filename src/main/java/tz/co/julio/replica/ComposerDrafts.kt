/*
 * Caches draft bodies per owner and key and writes them out through a supplied persist function on
 * a worker. read and save act only for a positive owner equal to the current one while a
 * credential exists. save queues the newest body per key and starts one drain loop, which removes
 * entries under the lock and persists each outside it.
 */
package tz.co.julio.replica

import java.util.LinkedHashMap
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Caches draft bodies per owner and key and persists them on a worker, one pending write per key. */
class ComposerDrafts(
    private val currentOwner: () -> Int,
    private val currentCredential: () -> String?,
    private val load: (key: String, owner: Int) -> String,
    private val persist: (key: String, owner: Int, body: String) -> Unit,
    private val worker: Executor = Executors.newSingleThreadExecutor(),
) {
    private data class Entry(
        val key: String,
        val owner: Int,
        val credential: String,
        val body: String,
    )

    /**
     * Putting an existing key replaces its entry but keeps its queue position, so only the newest
     * body is written.
     */
    private val pending = linkedMapOf<String, Entry>()
    private val memory = LinkedHashMap<String, String>()
    /**
     * Set and cleared only under the lock, so at most one drain loop runs.
     */
    private var draining = false

    constructor(app: ReplicaApp) : this(
        currentOwner = { app.session.userId },
        currentCredential = { app.session.token },
        load = { key, owner -> runBlocking(Dispatchers.IO) { app.history.read(key, owner)?.optString("body") ?: "" } },
        persist = { key, owner, body ->
            runBlocking(Dispatchers.IO) { app.history.save(key, JSONObject().put("body", body), owner) }
        },
    )

    private fun memoryKey(owner: Int, key: String) = "$owner:$key"

    suspend fun read(key: String, owner: Int): String {
        val credential = currentCredential()
        if (owner <= 0 || owner != currentOwner() || credential == null) return ""
        synchronized(this) { memory[memoryKey(owner, key)]?.let { return it } }
        val loaded = withContext(Dispatchers.IO) { load(key, owner) }
        // If the session changed during the load, the result is neither returned nor cached.
        if (owner != currentOwner() || credential != currentCredential()) return ""
        // getOrPut keeps a body saved during the load, so a newer edit wins over the stored copy.
        return synchronized(this) { memory.getOrPut(memoryKey(owner, key)) { loaded } }
    }

    @Synchronized
    fun save(key: String, owner: Int, body: String) {
        val credential = currentCredential() ?: return
        if (owner <= 0 || owner != currentOwner()) return
        // The body is cached right away; writing it out happens on the worker.
        val memoryKey = memoryKey(owner, key)
        memory[memoryKey] = body.take(16_000)
        // The first key is the oldest inserted; rewriting a key does not move it.
        if (memory.size > 100) memory.remove(memory.keys.first())
        pending[memoryKey] = Entry(key, owner, credential, memory.getValue(memoryKey))
        if (draining) return
        draining = true
        worker.execute {
            while (true) {
                val next = synchronized(this) {
                    val first = pending.entries.firstOrNull()
                    if (first == null) {
                        draining = false
                        null
                    } else {
                        pending.remove(first.key)
                        first.value
                    }
                } ?: return@execute
                // The user may log out after the synchronous snapshot was taken:
                // discard it rather than persisting under the next session.
                if (currentOwner() == next.owner && currentCredential() == next.credential) {
                    // A failed write is dropped and not retried.
                    runCatching { persist(next.key, next.owner, next.body) }
                }
            }
        }
    }

    @Synchronized
    fun clear() {
        // An entry the worker already took is still written.
        pending.clear()
        memory.clear()
    }

    /**
     * On a single-thread worker this resumes only after work queued before it.
     */
    suspend fun flush(): Unit = suspendCancellableCoroutine { continuation ->
        worker.execute { if (continuation.isActive) continuation.resume(Unit) { _, _, _ -> } }
    }
}
