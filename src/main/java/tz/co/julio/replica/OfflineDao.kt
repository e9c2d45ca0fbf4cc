/*
 * Room DAO over six tables (outbox, history, offline_messages, offline_tombstones, offline_ranges,
 * offline_media), with every scoped query filtered by the owner integer. Outgoing work is queued
 * with enqueue, read in order with pending, updated with status and dropped with remove.
 * Conversation history is cached as message rows, tombstones for deleted server ids, and range
 * rows marking covered spans. Methods returning Flow re-emit when their tables change, while the
 * plain versions read once. Clears come at three scopes: per conversation, per owner, and across
 * all owners.
 */
package tz.co.julio.replica

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

/**
 * Every method here is blocking except the Flow ones, so callers must run them off the main
 * thread.
 */
@Dao
interface OfflineDao {
    /**
     * Position is an autoincrement key, so this returns the queue oldest-first in insertion order.
     */
    @Query("SELECT * FROM outbox WHERE owner=:owner ORDER BY position")
    fun pending(owner: Int): List<OutboxRecord>

    /**
     * The unique (owner, client_id) index makes a repeated client id a no-op that keeps the
     * existing row; the returned row id is then -1.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun enqueue(record: OutboxRecord): Long

    @Query("DELETE FROM outbox WHERE owner=:owner AND client_id=:client")
    fun remove(owner: Int, client: String)

    /**
     * Overwrites all three columns together, so passing null for error clears any earlier code;
     * attempts is not changed here.
     */
    @Query("UPDATE outbox SET state=:state,next_attempt=:next,error_code=:error WHERE owner=:owner AND client_id=:client")
    fun status(owner: Int, client: String, state: String, next: Long, error: String?)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun put(record: HistoryRecord)

    /**
     * One-shot read of the same row that observe streams.
     */
    @Query("SELECT * FROM history WHERE owner=:owner AND content_key=:key")
    fun value(owner: Int, key: String): HistoryRecord?

    @Query("SELECT * FROM history WHERE owner=:owner AND content_key=:key")
    fun observe(owner: Int, key: String): Flow<HistoryRecord?>

    /**
     * Rows whose changed_at is null are left out of feed projections.
     */
    @Query("SELECT * FROM history WHERE owner=:owner AND kind='feed' AND changed_at IS NOT NULL ORDER BY content_key")
    fun feedProjections(owner: Int): List<HistoryRecord>

    @Query("SELECT * FROM history WHERE owner=:owner AND kind='moment' ORDER BY content_key")
    fun momentProjections(owner: Int): List<HistoryRecord>

    @Query("SELECT * FROM history WHERE owner=:owner AND kind='together' ORDER BY content_key")
    fun togetherProjections(owner: Int): List<HistoryRecord>

    /**
     * REPLACE on the (owner, conversation, server_id) key rewrites an already cached message in
     * place.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun messages(records: List<MessageRecord>)

    /**
     * Keyset paging by sequence, newest first: with before=100 and limit=3 it returns 99, 98, 97
     * if present, and the lowest returned sequence becomes the next before.
     */
    @Transaction
    @Query("SELECT * FROM offline_messages WHERE owner=:owner AND conversation=:conversation AND sequence < :before ORDER BY sequence DESC LIMIT :limit")
    fun page(owner: Int, conversation: String, before: Long, limit: Int): List<MessageRecord>

    @Transaction
    @Query("SELECT * FROM offline_messages WHERE owner=:owner AND conversation=:conversation AND sequence < :before ORDER BY sequence DESC LIMIT :limit")
    fun observePage(owner: Int, conversation: String, before: Long, limit: Int): Flow<List<MessageRecord>>

    /**
     * Same filter and order as observePage, but emitted as LocalMessageRow.
     */
    @Transaction
    @Query("SELECT * FROM offline_messages WHERE owner=:owner AND conversation=:conversation AND sequence<:before ORDER BY sequence DESC LIMIT :limit")
    fun observeMessages(owner: Int, conversation: String, before: Long, limit: Int): Flow<List<LocalMessageRow>>

    /** Stored ranges overlapping the cached messages between start and end. */
    @Query(
        "SELECT * FROM offline_ranges WHERE owner=:owner AND conversation=:id " +
            "AND range_start <= coalesce((SELECT MAX(server_id) FROM offline_messages WHERE owner=:owner AND conversation=:id AND server_id <= :end), 0) " +
            "AND range_end >= coalesce((SELECT MIN(server_id) FROM offline_messages WHERE owner=:owner AND conversation=:id AND server_id >= :start), 9223372036854775807)",
    )
    /**
     * Each bound snaps to a cached id: with cached ids 10 and 30 and start=15, end=25, a range
     * must satisfy range_start ≤ 10 and range_end ≥ 30. If no cached id is at or below end, the
     * bound is 0; if none is at or above start, it is the largest Long, so usually nothing
     * matches.
     */
    fun overlaps(owner: Int, id: String, start: Long, end: Long): List<HistoryRange>

    @Transaction
    @Query("SELECT * FROM offline_messages WHERE owner=:owner AND conversation=:conversation AND server_id IN (:ids)")
    fun messageRows(owner: Int, conversation: String, ids: List<Int>): List<MessageRecord>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun tombstones(rows: List<MessageTombstone>)

    /** Every local thread with a stored range or tombstone. */
    @Query("SELECT DISTINCT conversation FROM offline_ranges WHERE owner=:owner UNION SELECT DISTINCT conversation FROM offline_tombstones WHERE owner=:owner")
    fun retainedThreads(owner: Int): List<String>

    @Query("SELECT * FROM offline_messages WHERE owner=:owner AND conversation=:id AND sequence<:before ORDER BY sequence DESC LIMIT :limit")
    fun retainedPage(owner: Int, id: String, before: Long, limit: Int): List<MessageRecord>

    /**
     * Deletes only message rows; tombstones and ranges for those ids remain.
     */
    @Query("DELETE FROM offline_messages WHERE owner=:owner AND conversation=:conversation AND server_id IN (:ids)")
    fun removeMessages(owner: Int, conversation: String, ids: List<Int>)

    /** Those of the given ids that have a tombstone. */
    @Query("SELECT DISTINCT server_id FROM offline_tombstones WHERE owner=:owner AND conversation=:conversation AND server_id IN (:ids) ORDER BY server_id")
    fun deleted(owner: Int, conversation: String, ids: List<Int>): List<Int>

    /**
     * Highest starting range first.
     */
    @Query("SELECT * FROM offline_ranges WHERE owner=:owner AND conversation=:id ORDER BY range_start DESC")
    fun ranges(owner: Int, id: String): List<HistoryRange>

    /**
     * The key includes range_start, so a range with an existing start replaces that row's end.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun range(row: HistoryRange)

    @Query("""
        DELETE FROM offline_ranges
        WHERE owner = :owner AND conversation = :id
          AND range_start <= :end
          AND range_end >= :start
    """)
    /**
     * Inclusive overlap: for start=10, end=20 it deletes [5,12] and [18,40] whole, but keeps
     * [21,30].
     */
    fun removeRanges(owner: Int, id: String, start: Long, end: Long)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun media(record: RetainedMediaRecord)

    @Query("SELECT * FROM offline_media WHERE owner=:owner AND cache_key=:key")
    fun mediaRecord(owner: Int, key: String): RetainedMediaRecord?

    @Query("SELECT * FROM offline_media WHERE owner=:owner")
    fun media(owner: Int): List<RetainedMediaRecord>

    /**
     * Pinned rows keep their accessed time.
     */
    @Query("UPDATE offline_media SET accessed=:accessed WHERE owner=:owner AND cache_key=:key AND pinned=0")
    fun touchMedia(owner: Int, key: String, accessed: Long)

    @Query("UPDATE offline_media SET pinned=:pinned WHERE owner=:owner AND cache_key=:key")
    fun pinMedia(owner: Int, key: String, pinned: Boolean)

    /**
     * A pinned row survives this call.
     */
    @Query("DELETE FROM offline_media WHERE owner=:owner AND cache_key=:key AND pinned=0")
    fun removeMedia(owner: Int, key: String)

    /**
     * Spans all owners yet spares pinned rows, unlike deleteOwnerMedia, which removes pinned rows
     * too.
     */
    @Query("DELETE FROM offline_media WHERE pinned=0")
    fun clearMedia()

    /**
     * The per-conversation clears are independent; wiping a thread needs messages, tombstones,
     * ranges and outbox cleared separately.
     */
    @Query("DELETE FROM offline_messages WHERE owner=:owner AND conversation=:conversation")
    fun clearMessages(owner: Int, conversation: String)

    @Query("DELETE FROM offline_tombstones WHERE owner=:owner AND conversation=:conversation")
    fun clearTombstones(owner: Int, conversation: String)

    @Query("""
        DELETE FROM offline_ranges
        WHERE owner = :owner AND conversation = :id
    """)
    fun clearRanges(owner: Int, id: String)

    @Query("DELETE FROM outbox WHERE owner=:owner AND conversation=:conversation")
    fun clearOutbox(owner: Int, conversation: String)

    /**
     * These unscoped deletes remove every owner's rows.
     */
    @Query("DELETE FROM history")
    fun clearHistory()

    @Query("DELETE FROM offline_messages")
    fun clearMessages()

    @Query("DELETE FROM offline_tombstones")
    fun clearTombstones()

    @Query("DELETE FROM offline_ranges")
    fun clearRanges()

    @Query("DELETE FROM outbox")
    fun clearOutbox()

    @Query("DELETE FROM history WHERE owner=:owner")
    fun deleteOwnerHistory(owner: Int)

    @Query("DELETE FROM offline_messages WHERE owner=:owner")
    fun deleteOwnerMessages(owner: Int)

    @Query("DELETE FROM offline_tombstones WHERE owner=:owner")
    fun deleteOwnerTombstones(owner: Int)

    @Query("DELETE FROM offline_ranges WHERE owner=:owner")
    fun deleteOwnerRanges(owner: Int)

    @Query("DELETE FROM outbox WHERE owner=:owner")
    fun deleteOwnerOutbox(owner: Int)

    @Query("DELETE FROM offline_media WHERE owner=:owner")
    fun deleteOwnerMedia(owner: Int)

    @Query("DELETE FROM history WHERE owner=:owner AND content_key=:key")
    fun forget(owner: Int, key: String)

}
