/*
 * Keeps each user's local SMS history in SQLite, storing every message as a JSON payload encrypted
 * through the SecureSession next to plaintext lookup columns: owner, hashed thread and number
 * keys, and a creation time. Most methods first confirm that the session still belongs to the
 * given owner and has a token, and reads return nothing while an enabled app lock is engaged.
 * Writers re-check the session after encrypting, because it can change in between. Every
 * successful change bumps a revision counter exposed as a StateFlow, so observers know to reload,
 * and all public methods are synchronized on the store.
 */
package tz.co.julio.replica

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject
import java.security.MessageDigest
import kotlin.io.use

class CarrierSmsStore(private val context: Context, private val session: SecureSession) :
    SQLiteOpenHelper(context, "replica-carrier-sms.db", null, 2) {
    /**
     * Its value carries no data; collectors of changes only learn that something may have changed
     * and must re-query.
     */
    private val revision = MutableStateFlow(0L)
    val changes: StateFlow<Long> = revision.asStateFlow()

    @Synchronized
    fun refreshDeviceHistory() {
        // Signals observers without touching the table, so they reload even though no row here
        // changed.
        revision.value += 1
    }

    override fun onCreate(db: SQLiteDatabase) {
        // id comes from the message's own "id" field, so recording the same message twice fails on
        // the primary key; only payload is encrypted, letting queries filter on the other columns
        // without decrypting.
        db.execSQL("CREATE TABLE messages (id TEXT PRIMARY KEY, owner INTEGER NOT NULL, thread_key TEXT NOT NULL, number_key TEXT, created INTEGER NOT NULL, payload BLOB NOT NULL)")
        db.execSQL("CREATE INDEX carrier_thread ON messages(owner,thread_key,created)")
        db.execSQL("CREATE INDEX carrier_number ON messages(owner,number_key,created)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Version 1 rows have no number_key, so it is filled in from their payloads; rows whose
        // payload fails to decrypt or parse keep a null number_key and never match a number
        // lookup.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE messages ADD COLUMN number_key TEXT")
            db.execSQL("CREATE INDEX carrier_number ON messages(owner,number_key,created)")
            // Backfill number_key from the encrypted payloads; unreadable rows are left as they are.
            db.query("messages", arrayOf("id", "payload"), null, null, null, null, null).use { cursor ->
                while (cursor.moveToNext()) {
                    // optString yields an empty string when "number" is absent, so such rows still
                    // get a key computed from the empty number.
                    val number = runCatching { JSONObject(session.decrypt(cursor.getBlob(1))).optString("number") }.getOrNull()
                    if (number != null) {
                        db.update("messages", ContentValues().apply { put("number_key", numberKey(number)) }, "id=?", arrayOf(cursor.getString(0)))
                    }
                }
            }
        }
    }

    /**
     * The number goes through canonicalSmsNumber under a fixed "phone" label, so any two numbers
     * it maps to the same string share a key whatever conversation they were inserted with.
     */
    private fun numberKey(number: String): String = threadKey("phone", canonicalSmsNumber(context, number))

    /**
     * Hex of the SHA-256 of "conversation:number", always 64 characters; masking with 255 keeps
     * negative bytes from formatting as ffffff80 instead of 80.
     */
    private fun threadKey(conversation: String, number: String): String =
        MessageDigest.getInstance("SHA-256").digest("$conversation:$number".toByteArray())
            .joinToString("") { "%02x".format(it.toInt() and 255) }

    @Synchronized
    fun insert(owner: Int, conversation: String, number: String, message: JSONObject) {
        check(owner > 0 && session.userId == owner && session.token != null)
        // The cap is checked before inserting: with 1999 rows one more insert succeeds, after
        // which every insert for that owner fails until rows are removed.
        val count = readableDatabase.rawQuery("SELECT COUNT(*) FROM messages WHERE owner=?", arrayOf(owner.toString())).use { cursor ->
            cursor.moveToFirst()
            cursor.getLong(0)
        }
        check(count < 2_000) { "SMS history is full. Remove older local SMS before sending more." }
        val encrypted = session.encrypt(message.toString())
        // The session may have changed while encrypting.
        check(session.userId == owner && session.token != null)
        try {
            writableDatabase.insertOrThrow(
                "messages",
                null,
                ContentValues().apply {
                    // getString and getLong throw if "id" or "created" is missing, before any row
                    // is written.
                    put("id", message.getString("id"))
                    put("owner", owner)
                    put("thread_key", threadKey(conversation, number))
                    put("created", message.getLong("created"))
                    put("number_key", numberKey(number))
                    put("payload", encrypted)
                },
            )
        } catch (_: SQLiteConstraintException) {
            // A duplicate id becomes a user-facing error instead of overwriting the stored
            // message.
            throw IllegalStateException("This SMS is already recorded. Check its status before sending again.")
        }
        revision.value += 1
    }

    @Synchronized
    fun list(owner: Int, number: String): List<JSONObject> {
        // && binds tighter than ||, so the client lock only blocks reads when the app lock is
        // enabled.
        if (owner <= 0 || session.userId != owner || session.token == null || session.appLockEnabled && session.clientLocked) return emptyList()
        val rows = mutableListOf<JSONObject>()
        // Takes the newest 200 rows for this number; payloads that fail to decrypt or parse are
        // skipped silently, so fewer may come back.
        readableDatabase.query(
            "messages",
            arrayOf("payload"),
            "owner=? AND number_key=?",
            arrayOf(owner.toString(), numberKey(number)),
            null,
            null,
            "created DESC",
            "200",
        ).use { cursor ->
            while (cursor.moveToNext()) runCatching { rows += JSONObject(session.decrypt(cursor.getBlob(0))) }
        }
        // Turns the newest-first page into oldest-first order; with 250 stored rows the caller
        // gets the latest 200, earliest of them first.
        return rows.asReversed()
    }

    @Synchronized
    fun inbox(owner: Int): List<JSONObject> {
        if (owner <= 0 || session.userId != owner || session.token == null || session.appLockEnabled && session.clientLocked) return emptyList()
        val latest = LinkedHashMap<String, JSONObject>()
        // The subquery finds each number key's latest time and the join picks the rows at that
        // time; rows with a null number_key never join, and equal times can return several rows
        // for one key.
        readableDatabase.rawQuery(
            "SELECT m.payload FROM messages m JOIN (SELECT number_key, MAX(created) AS latest FROM messages WHERE owner=? GROUP BY number_key) t ON m.number_key=t.number_key AND m.created=t.latest WHERE m.owner=? ORDER BY m.created DESC LIMIT 100",
            arrayOf(owner.toString(), owner.toString()),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val message = runCatching { JSONObject(session.decrypt(cursor.getBlob(0))) }.getOrNull() ?: continue
                // Keys are recomputed from the decrypted number; putIfAbsent keeps the first,
                // newest row per number, collapsing timestamp ties.
                latest.putIfAbsent(numberKey(message.optString("number")), message)
            }
        }
        // Insertion order is preserved, so conversations come back newest first.
        return latest.values.toList()
    }

    @Synchronized
    fun update(id: String, owner: Int, change: (JSONObject) -> Unit) {
        if (owner <= 0 || session.userId != owner || session.token == null) return
        val message = readableDatabase.query("messages", arrayOf("payload"), "id=? AND owner=?", arrayOf(id, owner.toString()), null, null, null).use {
            // A missing or undecryptable row makes the update a silent no-op.
            if (it.moveToFirst()) runCatching { JSONObject(session.decrypt(it.getBlob(0))) }.getOrNull() else null
        } ?: return
        change(message)
        val encrypted = session.encrypt(message.toString())
        // The callback and encryption may outlast the session, so ownership is checked again
        // before writing.
        if (session.userId != owner || session.token == null) return
        // Only the payload is rewritten; changing "number" or "created" inside it does not move
        // the row in number-keyed queries.
        writableDatabase.update("messages", ContentValues().apply { put("payload", encrypted) }, "id=? AND owner=?", arrayOf(id, owner.toString()))
        revision.value += 1
    }

    @Synchronized
    fun delete(id: String, owner: Int) {
        if (owner <= 0 || session.userId != owner || session.appLockEnabled && session.clientLocked) return
        // The owner filter keeps another user's message with the same id untouched; the revision
        // is bumped even if nothing matched.
        writableDatabase.delete("messages", "id=? AND owner=?", arrayOf(id, owner.toString()))
        revision.value += 1
    }

    @Synchronized
    fun conversationIds(owner: Int, number: String): List<String> {
        if (owner <= 0 || session.userId != owner || session.token == null || session.appLockEnabled && session.clientLocked) return emptyList()
        return buildList {
            // No ordering is requested, so ids come back in whatever order SQLite returns them.
            readableDatabase.query(
                "messages",
                arrayOf("id"),
                "owner=? AND number_key=?",
                arrayOf(owner.toString(), numberKey(number)),
                null,
                null,
                null,
            ).use { cursor -> while (cursor.moveToNext()) add(cursor.getString(0)) }
        }
    }

    @Synchronized
    fun deleteMany(ids: List<String>, owner: Int) {
        check(owner > 0 && session.userId == owner && session.token != null && (!session.appLockEnabled || !session.clientLocked)) {
            "Unlock Ciao before deleting SMS."
        }
        // Duplicates are dropped and ids sent 100 at a time, bounding the bound parameters per
        // statement; 250 ids make three deletes of 100, 100 and 50. No transaction wraps them, so
        // a failure leaves earlier chunks deleted.
        ids.distinct().chunked(100).forEach { chunk ->
            writableDatabase.delete(
                "messages",
                "owner=? AND id IN (${chunk.joinToString(",") { "?" }})",
                (listOf(owner.toString()) + chunk).toTypedArray(),
            )
        }
        revision.value += 1
    }

    @Synchronized
    fun unreadCounts(owner: Int, providerReadable: Boolean): Map<String, Int> {
        if (owner <= 0 || session.userId != owner || session.token == null || session.appLockEnabled && session.clientLocked) return emptyMap()
        return buildMap {
            readableDatabase.query("messages", arrayOf("payload"), "owner=?", arrayOf(owner.toString()), null, null, null).use { cursor ->
                while (cursor.moveToNext()) {
                    val message = runCatching { JSONObject(session.decrypt(cursor.getBlob(0))) }.getOrNull() ?: continue
                    // A message counts only if SmsActions.unread says so and either the provider
                    // cannot be read or the payload lacks a provider_id, which defaults to -1.
                    val needsAcknowledgement = SmsActions.unread(
                        message.optBoolean("incoming"),
                        message.has("read"),
                        message.optBoolean("read"),
                    ) && (!providerReadable || message.optLong("provider_id", -1) < 0)
                    if (needsAcknowledgement) {
                        // Counts are keyed by the canonical number itself, not its hash; blank
                        // numbers are not counted.
                        canonicalSmsNumber(context, message.optString("number")).takeIf { it.isNotBlank() }?.let { key ->
                            put(key, (get(key) ?: 0) + 1)
                        }
                    }
                }
            }
        }
    }

    @Synchronized
    fun clear() {
        // Removes every owner's rows without any session check.
        writableDatabase.delete("messages", null, null)
        revision.value += 1
    }

    @Synchronized
    fun clearOwner(owner: Int) {
        writableDatabase.delete("messages", "owner=?", arrayOf(owner.toString()))
        revision.value += 1
    }

    @Synchronized
    fun markRead(owner: Int, number: String, before: Long) {
        if (owner <= 0 || session.userId != owner || session.token == null || session.appLockEnabled && session.clientLocked) return
        // The token is captured so the write phase can detect a replaced session, not just a
        // changed user.
        val credential = session.token
        val updates = mutableListOf<Pair<String, ByteArray>>()
        // The cutoff is inclusive: a message created exactly at before is marked too.
        readableDatabase.query(
            "messages",
            arrayOf("id", "payload"),
            "owner=? AND number_key=? AND created<=?",
            arrayOf(owner.toString(), numberKey(number), before.toString()),
            null,
            null,
            null,
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val message = runCatching { JSONObject(session.decrypt(cursor.getBlob(1))) }.getOrNull()
                if (message != null && message.optBoolean("incoming") && !message.optBoolean("read")) {
                    // Re-encryption happens while reading, so the transaction below only writes
                    // prepared payloads.
                    updates += cursor.getString(0) to session.encrypt(message.put("read", true).toString())
                }
            }
        }
        // Nothing to mark means no write and no revision bump.
        if (updates.isEmpty()) return
        // A failed check throws before setTransactionSuccessful, so endTransaction rolls back
        // every update in the batch.
        writableDatabase.beginTransaction()
        try {
            // Abort the whole batch if the session changed or got locked meanwhile.
            updates.forEach { (id, payload) ->
                check(session.userId == owner && session.token == credential && (!session.appLockEnabled || !session.clientLocked))
                writableDatabase.update("messages", ContentValues().apply { put("payload", payload) }, "id=? AND owner=?", arrayOf(id, owner.toString()))
            }
            // Covers a session change during the last update.
            check(session.userId == owner && session.token == credential && (!session.appLockEnabled || !session.clientLocked))
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
        revision.value += 1
    }
}
