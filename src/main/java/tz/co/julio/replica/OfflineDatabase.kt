/*
 * Room database joining the six entity tables at schema version 2, with records() as its single
 * DAO. open builds it from the application context and registers one step, MIGRATION_1_2. That
 * migration rebuilds outbox to add delivery state and creates the message, media, tombstone and
 * range tables with the keys and indexes the DAO queries depend on.
 */
package tz.co.julio.replica

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * This version must equal the migration's end version, or Room finds no path from version 1.
 */
@Database(
    entities = [
        OutboxRecord::class, HistoryRecord::class, MessageRecord::class,
        MessageTombstone::class, HistoryRange::class, RetainedMediaRecord::class,
    ],
    version = 2,
)
abstract class OfflineDatabase : RoomDatabase() {
    abstract fun records(): OfflineDao

    companion object {
        /**
         * Room checks the migrated schema against the entities after migrate returns, so column
         * names, types, nullability, keys and index names here must match them exactly.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Never silently discard already-accepted outgoing work: every legacy entry is
                // carried over in the queued state.
                db.execSQL("ALTER TABLE outbox RENAME TO legacy_outbox")
                db.execSQL("CREATE TABLE outbox (position INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, owner INTEGER NOT NULL, client_id TEXT NOT NULL, conversation TEXT NOT NULL, payload BLOB NOT NULL, state TEXT NOT NULL, attempts INTEGER NOT NULL, next_attempt INTEGER NOT NULL, error_code TEXT)")
                // Copying position keeps the old queue order; each copied entry starts with no
                // attempts, is due at 0, and has a null error_code.
                db.execSQL("INSERT INTO outbox (position,owner,client_id,conversation,payload,state,attempts,next_attempt) SELECT position,owner,client_id,conversation,payload,'queued',0,0 FROM legacy_outbox")
                db.execSQL("DROP TABLE legacy_outbox")
                // This unique index is what makes enqueue's IGNORE drop a repeated client id for
                // one owner.
                db.execSQL("CREATE UNIQUE INDEX index_outbox_owner_client_id ON outbox(owner,client_id)")
                db.execSQL("CREATE INDEX index_outbox_owner_state_next_attempt ON outbox(owner,state,next_attempt)")
                db.execSQL("CREATE TABLE offline_messages (owner INTEGER NOT NULL, conversation TEXT NOT NULL, server_id INTEGER NOT NULL, sequence INTEGER NOT NULL, payload BLOB NOT NULL, change_version INTEGER NOT NULL, PRIMARY KEY(owner,conversation,server_id))")
                db.execSQL("CREATE INDEX index_offline_messages_owner_conversation_sequence ON offline_messages(owner,conversation,sequence)")
                db.execSQL("CREATE TABLE offline_media (owner INTEGER NOT NULL, cache_key TEXT NOT NULL, folder TEXT NOT NULL, mime TEXT NOT NULL, size INTEGER NOT NULL, accessed INTEGER NOT NULL, pinned INTEGER NOT NULL, PRIMARY KEY(owner,cache_key))")
                db.execSQL("CREATE INDEX index_offline_media_owner_accessed ON offline_media(owner,accessed)")
                db.execSQL("CREATE TABLE offline_tombstones (owner INTEGER NOT NULL, conversation TEXT NOT NULL, server_id INTEGER NOT NULL, PRIMARY KEY(owner,conversation,server_id))")
                // Keyed by range_start, so one conversation holds at most one range per start.
                db.execSQL("CREATE TABLE offline_ranges (owner INTEGER NOT NULL, conversation TEXT NOT NULL, range_start INTEGER NOT NULL, range_end INTEGER NOT NULL, PRIMARY KEY(owner,conversation,range_start))")
            }
        }

        /**
         * Without a destructive fallback, a database at a version with no registered migration
         * path fails to open instead of being emptied.
         */
        fun open(context: Context, name: String = "replica-private.db"): OfflineDatabase =
            Room.databaseBuilder(context.applicationContext, OfflineDatabase::class.java, name)
                .addMigrations(MIGRATION_1_2)
                .build()
    }
}
