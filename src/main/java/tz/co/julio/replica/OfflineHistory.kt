/*
 * An encrypted on-device cache for the signed-in account: keyed JSON records, per-conversation
 * message rows, an outbox of queued sends, fetched sequence ranges, deletion tombstones and cached
 * media files. Payloads pass through session.encrypt before reaching dao and through decode on the
 * way out. Most entry points check readable(owner) first, and the transactional ones check again
 * inside runInTransaction, so an account switch between the two checks writes nothing. Suspending
 * methods move to Dispatchers.IO. Helpers such as merge, range, records and purgeMedia run on the
 * caller's thread and are called from inside those methods.
 */
package tz.co.julio.replica

import android.content.Context
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

class OfflineHistory(context: Context, internal val session: SecureSession) {
    /**
     * Null when the application context is not a ReplicaApp; purgeMedia then returns without
     * touching any file.
     */
    internal val app = context.applicationContext as? ReplicaApp
    internal val database = OfflineDatabase.open(context)
    /**
     * A getter, so every use calls database.records() again instead of keeping one instance.
     */
    internal val dao get() = database.records()

    internal fun current(owner: Int) = AccountIsolation.currentOwner(owner, session.userId)

    /**
     * All three must hold: owner is current, the session's cache belongs to that owner, and the
     * client is not locked.
     */
    internal fun readable(owner: Int) =
        current(owner) && session.cacheBelongsToSession(owner) && !session.clientLocked

    internal fun decode(bytes: ByteArray) = JSONObject(session.decrypt(bytes))

    /**
     * When readable is false the write is dropped without an error. The value is stored as its
     * encrypted JSON string.
     */
    suspend fun save(key: String, value: JSONObject, expectedOwner: Int = session.userId) {
        withContext(Dispatchers.IO) {
            if (readable(expectedOwner)) dao.put(HistoryRecord(expectedOwner, key, session.encrypt(value.toString())))
        }
    }

    /**
     * Makes no readable check of its own; applyPage and confirm call it inside their transactions
     * after checking. A row is skipped if its id is in the set dao.deleted returns, or if its
     * changeVersion is below the stored one. For example, stored 5 and incoming 4 is skipped,
     * while incoming 5 is passed on. An id with no stored row compares against 0.
     */
    internal fun merge(owner: Int, id: String, rows: List<MessageRecord>) {
        val messageIds = rows.map(MessageRecord::serverId)
        val deleted = dao.deleted(owner, id, messageIds).toSet()
        val existing = dao.messageRows(owner, id, messageIds).associate { it.serverId to it.changeVersion }
        dao.messages(rows.filterNot {
            deleted.contains(it.serverId) || it.changeVersion < (existing[it.serverId] ?: 0L)
        })
    }

    /**
     * Only objects with an id above 0 become rows. sequence and sync_version fall back to 0
     * through optLong. Each payload is encrypted separately.
     */
    internal fun records(owner: Int, id: String, messages: List<JSONObject>): List<MessageRecord> =
        fadeCacheSafe(json("messages" to JSONArray(messages))).getJSONArray("messages").objects()
            .filter { it.optInt("id") > 0 }
            .map {
                MessageRecord(
                    owner, id, it.getInt("id"), it.optLong("sequence"),
                    session.encrypt(it.toString()), it.optLong("sync_version"),
                )
            }

    /**
     * Returns null when readable is false or no record exists. Unlike observeRecord, a decode
     * failure is thrown to the caller.
     */
    suspend fun read(key: String, expectedOwner: Int = session.userId): JSONObject? = withContext(Dispatchers.IO) {
        readable(expectedOwner) || return@withContext null
        dao.value(expectedOwner, key)?.payload?.let(::decode)
    }

    /**
     * readable is checked again on every emission, so a later lock or account switch turns further
     * emissions into null. An undecodable payload also gives null.
     */
    internal fun observeRecord(key: String, owner: Int): Flow<JSONObject?> =
        dao.observe(owner, key).map { record ->
            if (record == null || !readable(owner)) null
            else runCatching { decode(record.payload) }.getOrNull()
        }

    /**
     * Emits null when the header record is missing, readable is false, or any decode in the page
     * fails, because one runCatching wraps the whole build.
     */
    internal fun observeThread(
        id: String,
        owner: Int,
        limit: Int = 50,
        before: Long = Long.MAX_VALUE,
    ): Flow<JSONObject?> = combine(
        dao.observe(owner, "thread:$id"),
        dao.observeMessages(owner, id, before, limit),
    ) { headerRecord, rows ->
        if (headerRecord == null || !readable(owner)) return@combine null
        runCatching {
            val ranges = dao.ranges(owner, id)
            // Holds the sequence of the previous non-pending row. It is null before the first one,
            // so the first row never gets a gap flag, and pending rows leave it unchanged.
            var expected: Long? = null
            // Rows keep the order dao.observeMessages gives. After mapping, items that share a
            // client_id collapse to the first one in that order.
            val messages = rows.map { row ->
                if (row.pending) {
                    // _position is copied in so optimisticItem can derive a negative id from it.
                    optimisticItem(decode(row.payload).put("_position", row.position), row.state)
                } else {
                    val item = decode(row.payload)
                    val sequence = expected
                    // A jump in sequence is a gap unless a fetched range already covers it.
                    val gap = sequence != null &&
                        row.sequence > sequence + 1 &&
                        ranges.none { range -> range.start <= sequence + 1 && range.end >= row.sequence - 1 }
                    // Example: previous sequence 10 and this row 14 give a gap unless some range
                    // has start ≤ 11 and end ≥ 13.
                    item.put("_gap_before", gap)
                    expected = row.sequence
                    item
                }
            }.distinctBy { item -> item.optString("client_id") }
            // applyPage stores the header as {"thread": …}, so the result keeps that wrapper with
            // messages added beside it.
            decode(headerRecord.payload).put("messages", JSONArray(messages))
        }.getOrNull()
    }.flowOn(Dispatchers.IO)

    /**
     * Reverses the order dao.retainedPage returns. Rows that fail to decode are dropped instead of
     * failing the whole page.
     */
    suspend fun older(id: String, before: Long, limit: Int = 30): List<JSONObject> = withContext(Dispatchers.IO) {
        val owner = session.userId
        readable(owner) || return@withContext emptyList()
        dao.retainedPage(owner, id, before, limit).reversed()
            .mapNotNull { runCatching { decode(it.payload) }.getOrNull() }
    }

    /**
     * Makes no readable check and returns at most 500 ids.
     */
    suspend fun known(id: String): List<Int> = withContext(Dispatchers.IO) {
        dao.page(session.userId, id, Long.MAX_VALUE, 500).map(MessageRecord::serverId)
    }

    /**
     * Takes the sequence of the single row dao.page returns for a one-row page, or 0 when there is
     * none.
     */
    suspend fun latestSequence(id: String): Long = withContext(Dispatchers.IO) {
        dao.page(session.userId, id, Long.MAX_VALUE, 1).firstOrNull()?.sequence ?: 0L
    }

    internal suspend fun visibleMessages(id: String, messages: List<JSONObject>): List<JSONObject> =
        withContext(Dispatchers.IO) {
            // optInt gives 0 for a missing id. Messages whose id is in the deleted set are
            // filtered out.
            val deleted = dao.deleted(session.userId, id, messages.map { it.optInt("id") }).toSet()
            messages.filterNot { deleted.contains(it.optInt("id")) }
        }

    /**
     * Does nothing for message ≤ 0 or when readable is false. Rows are read before deletion so
     * purgeMedia still has their payloads afterwards. Media is purged only while the owner is
     * still current.
     */
    internal suspend fun removeHere(id: String, message: Int) {
        withContext(Dispatchers.IO) {
            val owner = session.userId
            var media: List<MessageRecord> = emptyList()
            if (readable(owner) && message > 0) {
                media = dao.messageRows(owner, id, listOf(message))
                database.runInTransaction {
                    if (readable(owner)) {
                        // The tombstone makes a later merge skip this id when a server page
                        // contains it again.
                        dao.tombstones(listOf(MessageTombstone(owner, id, message)))
                        dao.removeMessages(owner, id, listOf(message))
                    }
                }
            }
            if (current(owner)) media.forEach { purgeMedia(it, owner) }
        }
    }

    /**
     * Input with a negative start or with end below start is ignored. The window is widened by one
     * at each end, so a neighbour that only touches the new range is also found. Example: new
     * [10,19], with dao.overlaps returning [1,9] and [20,30], gives merged [1,30].
     */
    internal fun range(owner: Int, id: String, start: Long, end: Long) {
        if (start < 0 || end < start) return
        val existing = dao.overlaps(owner, id, (start - 1).coerceAtLeast(0), end + 1)
        val merged = HistoryRange(
            owner, id,
            minOf(start, existing.minOfOrNull(HistoryRange::start) ?: start),
            maxOf(end, existing.maxOfOrNull(HistoryRange::end) ?: end),
        )
        // Deletes over the same widened window before inserting, so one merged row replaces the
        // ranges it absorbed.
        dao.removeRanges(owner, id, (start - 1).coerceAtLeast(0), end + 1)
        dao.range(merged)
    }

    /**
     * Thread keys are stored as "thread:<id>"; stripping the prefix gives conversation ids.
     */
    suspend fun conversations(): List<String> = withContext(Dispatchers.IO) {
        if (!readable(session.userId)) emptyList()
        else dao.retainedThreads(session.userId).map { it.removePrefix("thread:") }
    }

    suspend fun applyPage(
        id: String, thread: JSONObject, messages: List<JSONObject>,
        removed: List<Int> = emptyList(), expectedOwner: Int = session.userId,
        reset: Boolean = false, coverage: Pair<Long, Long>? = null,
    ) {
        withContext(Dispatchers.IO) {
            // Decoding, filtering and encryption happen before the transaction opens.
            val rows = records(expectedOwner, id, messages)
            database.runInTransaction {
                if (!readable(expectedOwner)) return@runInTransaction
                // reset clears messages and ranges before the page is merged, so only this page's
                // rows remain.
                if (reset) {
                    dao.clearMessages(expectedOwner, id)
                    dao.clearRanges(expectedOwner, id)
                }
                if (removed.isNotEmpty()) dao.removeMessages(expectedOwner, id, removed)
                merge(expectedOwner, id, rows)
                dao.put(HistoryRecord(expectedOwner, "thread:$id", session.encrypt(json("thread" to thread).toString())))
                // The coverage pair is passed as start and end, so range silently ignores a
                // negative start or an end below start.
                if (coverage != null) range(expectedOwner, id, coverage.first, coverage.second)
            }
        }
    }

    /**
     * Each feed projection is rewritten with the matching post removed. A projection with no posts
     * array is saved with an empty one. A decode failure is thrown out of the call.
     */
    internal suspend fun forgetFeedPost(id: Int, expectedOwner: Int) {
        withContext(Dispatchers.IO) {
            readable(expectedOwner) || return@withContext
            database.runInTransaction {
                if (!readable(expectedOwner)) return@runInTransaction
                dao.feedProjections(expectedOwner).forEach { projection ->
                    val value = decode(projection.payload)
                    val posts = value.optJSONArray("posts")?.objects().orEmpty()
                        .filterNot { it.optInt("id") == id }
                    value.put("posts", JSONArray(posts))
                    dao.put(projection.copy(payload = session.encrypt(value.toString())))
                }
            }
        }
    }

    /**
     * The hub loses the plan from plans, pending loses items whose plan field matches, and any
     * other projection is deleted outright if its embedded plan id matches. Afterwards, message
     * rows named by placements have the plan link removed.
     */
    internal suspend fun forgetTogether(plan: Int, placements: List<JSONObject>, owner: Int) {
        withContext(Dispatchers.IO) {
            readable(owner) || return@withContext
            database.runInTransaction {
                if (!readable(owner)) return@runInTransaction
                dao.togetherProjections(owner).forEach { projection ->
                    val value = decode(projection.payload)
                    when (projection.key) {
                        "together:hub" -> {
                            val plans = value.optJSONArray("plans")?.objects().orEmpty()
                                .filterNot { it.optInt("id") == plan }
                            value.put("plans", JSONArray(plans))
                            dao.put(projection.copy(payload = session.encrypt(value.toString())))
                        }
                        "together:pending" -> {
                            val items = value.optJSONArray("items")?.objects().orEmpty()
                                .filterNot { it.optInt("plan") == plan }
                            value.put("items", JSONArray(items))
                            dao.put(projection.copy(payload = session.encrypt(value.toString())))
                        }
                        else -> {
                            val embedded = value.optJSONObject("plan")?.optInt("id")
                            // Example: the key "together:comments:a:7" splits into four parts, and
                            // index 3 is "7", which matches plan 7.
                            val isolated = projection.key.startsWith("together:comments:") &&
                                projection.key.split(':').getOrNull(3) == plan.toString()
                            if (embedded == plan || isolated) dao.forget(owner, projection.key)
                        }
                    }
                }
                placements.forEach { placement ->
                    val conversation = placement.optString("conversation")
                    val targetMessage = placement.optInt("message_id")
                    dao.messageRows(owner, conversation, listOf(targetMessage)).forEach { record ->
                        val value = decode(record.payload)
                        // A missing together_plan gives null, which never equals plan, so such
                        // messages are left unchanged.
                        val linked = value.optJSONObject("together_plan")?.optInt("id") == plan
                        if (linked) value.put("body", "Together deleted").put("together_plan", JSONObject.NULL)
                        if (linked) dao.messages(listOf(record.copy(payload = session.encrypt(value.toString()))))
                    }
                }
            }
        }
    }

    /**
     * Each clear method is called without an owner, unlike the per-owner variants used elsewhere,
     * inside one transaction. No readable check is made.
     */
    suspend fun clear() {
        withContext(Dispatchers.IO) {
            database.runInTransaction {
                dao.clearHistory()
                dao.clearOutbox()
                dao.clearMessages()
                dao.clearMedia()
                dao.clearTombstones()
                dao.clearRanges()
            }
        }
    }

    /**
     * Checks only current, not readable, so it still runs when the client is locked. Items are
     * matched on their id as a string.
     */
    internal suspend fun forgetMoment(id: String, owner: Int) {
        withContext(Dispatchers.IO) {
            current(owner) || return@withContext
            database.runInTransaction {
                if (!current(owner)) return@runInTransaction
                dao.momentProjections(owner).forEach { projection ->
                    val value = decode(projection.payload)
                    val items = value.optJSONArray("items")?.objects().orEmpty()
                        .filterNot { it.optString("id") == id }
                    value.put("items", JSONArray(items))
                    dao.put(projection.copy(payload = session.encrypt(value.toString())))
                }
            }
        }
    }

    suspend fun clearOwner(owner: Int) {
        withContext(Dispatchers.IO) { clearOwnerBody(owner) }
    }

    /**
     * Uses the session's current userId and makes no readable check.
     */
    suspend fun forget(key: String) {
        withContext(Dispatchers.IO) { dao.forget(session.userId, key) }
    }

    /**
     * Pages of 50 rows are fetched with before set to the lowest sequence seen, and media is
     * purged from each page. The loop ends only when a page comes back empty, so it relies on each
     * page holding sequences below before. The rows themselves are deleted afterwards in one
     * transaction.
     */
    suspend fun forgetConversation(id: String) {
        withContext(Dispatchers.IO) {
            val owner = session.userId
            var before = Long.MAX_VALUE
            while (true) {
                val rows = dao.page(owner, id, before, 50)
                if (rows.isEmpty()) break
                rows.forEach { purgeMedia(it, owner) }
                before = rows.minOf(MessageRecord::sequence)
            }
            database.runInTransaction {
                dao.forget(owner, "thread:$id")
                dao.clearMessages(owner, id)
                dao.clearOutbox(owner, id)
                dao.clearTombstones(owner, id)
                dao.clearRanges(owner, id)
            }
        }
    }

    /**
     * Resources and link-preview images are turned into preview_url/media_version pairs. A path
     * that privateMedia cannot resolve is skipped. Any exception stops the remaining items without
     * reporting anything.
     */
    internal fun purgeMedia(row: MessageRecord, owner: Int) {
        val appCache = app ?: return
        runCatching {
            val message = decode(row.payload)
            val objects = message.optJSONArray("resources")?.objects().orEmpty()
            val previews = message.optJSONArray("link_previews")?.objects().orEmpty()
                .map { json("preview_url" to it.optString("image_url"), "media_version" to it.optString("image_version")) }
            (objects + previews).forEach { media ->
                val path = media.optString("preview_url")
                val canonical = appCache.api.privateMedia(path)?.toString() ?: return@forEach
                // The image file is named by MediaCachePolicy.key from the resolved URL. The audio
                // name is hashed from the raw path instead.
                val image = MediaCachePolicy.key(owner, canonical, media.optString("media_version"))
                File(File(appCache.filesDir, "private-media"), image).delete()
                // Audio cache files are named by the SHA-256 hex of owner and path.
                val audio = MessageDigest.getInstance("SHA-256")
                    .digest("$owner:$path".toByteArray())
                    .joinToString("") { "%02x".format(it) }
                File(File(appCache.filesDir, "private-audio"), audio).delete()
                dao.removeMedia(owner, image)
                dao.removeMedia(owner, audio)
            }
        }
    }

    /**
     * Removes only message rows. The thread header, ranges and tombstones are kept.
     */
    suspend fun resetHistory(id: String) {
        withContext(Dispatchers.IO) { dao.clearMessages(session.userId, id) }
    }

    /**
     * Enqueueing is idempotent per client id. A repeat must match the stored conversation and
     * body; it then resets the status to queued with next 0 and no error, and returns the stored
     * message. require throws when readable is false or when the queue already has 200 entries.
     */
    suspend fun enqueue(
        conversation: String,
        body: String,
        resources: List<String>,
        client: String,
        sticker: String? = null,
        reply: Int? = null,
        resourceDetails: JSONArray? = null,
        topic: Int? = null,
        fade: JSONObject? = null,
        effect: String? = null,
    ): JSONObject = withContext(Dispatchers.IO) {
        val owner = session.userId
        require(readable(owner))
        val queue = dao.pending(owner)
        val existing = queue.find { it.client == client }
        if (existing != null) {
            val value = decode(existing.payload)
            require(existing.conversation == conversation && value.optString("body") == body) {
                "Send a changed message separately."
            }
            dao.status(owner, client, "queued", 0, null)
            return@withContext value
        }
        require(queue.size < 200) { "The offline queue is full. Reconnect before sending more." }
        val message = json(
            "client_id" to client, "body" to body, "sticker_id" to sticker,
            "effect_id" to effect, "reply_to_id" to reply, "resources" to JSONArray(resources),
            "conversation" to conversation, "topic_id" to topic,
        ).also {
            if (fade != null) it.put("fade", fade)
            if (resourceDetails != null) it.put("resource_details", resourceDetails)
        }
        // Short-circuits when the owner is no longer current. A -1 result from dao.enqueue also
        // counts as unsaved, and check then throws.
        val saved = current(owner) && dao.enqueue(
            OutboxRecord(
                owner = owner, client = client, conversation = conversation,
                payload = session.encrypt(message.toString()),
            )
        ) != -1L
        check(saved) { "Could not save your message on this device. Check available storage and try again." }
        message
    }

    /**
     * Adds queue metadata under underscore-prefixed keys. Undecodable entries are skipped, and the
     * result is empty when readable is false.
     */
    suspend fun pending(): List<JSONObject> = withContext(Dispatchers.IO) {
        session.userId.takeIf(::readable)?.let { owner ->
            dao.pending(owner).mapNotNull {
                runCatching {
                    decode(it.payload).put("_position", it.position)
                        .put("_queue_state", it.state)
                        .put("_attempts", it.attempts)
                        .put("_next_attempt", it.nextAttempt)
                }.getOrNull()
            }
        }.orEmpty()
    }

    /**
     * Makes no readable check; it targets the session's current userId.
     */
    suspend fun status(client: String, state: String, next: Long = 0, error: String? = null) {
        withContext(Dispatchers.IO) { dao.status(session.userId, client, state, next, error) }
    }

    /**
     * Keeps at most 8 replies per conversation. distinctBy keeps the first entry per client_id, so
     * a repeated client id keeps the earlier body. With 8 stored and one new, takeLast drops the
     * oldest.
     */
    suspend fun saveNotificationReply(conversation: String, body: String, client: String, owner: Int) {
        withContext(Dispatchers.IO) {
            readable(owner) || return@withContext
            database.runInTransaction {
                if (!readable(owner)) return@runInTransaction
                val key = "notification-reply:$conversation"
                val value = dao.value(owner, key)?.payload?.let(::decode)
                val replies = value?.optJSONArray("replies")?.objects().orEmpty()
                val next = (replies + json("body" to body, "client_id" to client))
                    .distinctBy { it.optString("client_id") }.takeLast(8)
                dao.put(HistoryRecord(owner, key, session.encrypt(json("replies" to JSONArray(next)).toString())))
            }
        }
    }

    suspend fun remove(client: String) {
        withContext(Dispatchers.IO) { dao.remove(session.userId, client) }
    }

    /**
     * Records are built before the transaction. Inside it, merging the server copy and deleting
     * the outbox entry happen together, or neither happens when readable is false.
     */
    suspend fun confirm(id: String, client: String, message: JSONObject, owner: Int) {
        withContext(Dispatchers.IO) {
            val incoming = records(owner, id, listOf(message))
            database.runInTransaction {
                if (!readable(owner)) return@runInTransaction
                merge(owner, id, incoming)
                dao.remove(owner, client)
            }
        }
    }

    // Queued items get negative ids derived from their queue position so they never collide with server ids.
    private fun optimisticItem(item: JSONObject, state: String) = json(
        "id" to -((item.optLong("_position", 1) - 1) % Int.MAX_VALUE) - 1,
        "client_id" to item.getString("client_id"),
        "body" to item.optString("body"),
        "sticker_id" to item.opt("sticker_id"),
        "effect_id" to item.opt("effect_id"), "sender_id" to session.userId,
        "sequence" to Int.MAX_VALUE,
        "delivery" to "queued", "queue_state" to state,
        "resources" to (item.optJSONArray("resource_details") ?: JSONArray()), "created_at" to "",
    )

    /**
     * Example: an entry at queue position 5 gets id -5 and sequence Int.MAX_VALUE.
     */
    suspend fun optimistic(conversation: String): List<JSONObject> =
        pending().filter { it.optString("conversation") == conversation }.map {
            optimisticItem(it, it.optString("_queue_state", "queued"))
        }
}
