/*
 * Defines a Room database of six owner-keyed tables: history payloads, an outbox of outgoing items
 * with retry state, cached messages, retained media metadata, tombstones and ranges.
 * createOpenDelegate supplies the schema hooks: createAllTables builds a fresh file, dropAllTables
 * wipes it for a destructive reset, onOpen starts invalidation tracking, and onValidateSchema
 * checks every table against its expected shape. createInvalidationTracker and clearAllTables
 * repeat the same six table names, so a new or renamed table has to be changed in the CREATE,
 * DROP, validation, tracker and clear lists together. records() hands out one lazily built DAO
 * shared by all callers.
 */
package tz.co.julio.replica;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class OfflineDatabase_Impl extends OfflineDatabase {
  /**
   * Written at most once under the lock in records(); volatile makes a fully built instance
   * visible to threads that read it without locking.
   */
  private volatile OfflineDao _offlineDao;

  @Override
  @NonNull
  protected RoomOpenDelegate createOpenDelegate() {
    // Schema version 2. The first hash string has to match the value written into
    // room_master_table at the end of createAllTables, because Room compares the stored hash with
    // this one to detect a schema change.
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(2, "1c2a2b1fc0a68a1c02840cfffea7aa43", "e4478a332c522903f0fb171cb39c0531") {
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        // The composite primary key allows one payload per (owner, cache_key), so a second insert
        // for the same pair conflicts.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `history` (`owner` INTEGER NOT NULL, `cache_key` TEXT NOT NULL, `payload` BLOB NOT NULL, PRIMARY KEY(`owner`, `cache_key`))");
        // AUTOINCREMENT makes SQLite hand out rising position values that are not reused after
        // deletes, so position keeps insertion order. error_code is the only nullable column in
        // the whole schema.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `outbox` (`position` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `owner` INTEGER NOT NULL, `client_id` TEXT NOT NULL, `conversation` TEXT NOT NULL, `payload` BLOB NOT NULL, `state` TEXT NOT NULL, `attempts` INTEGER NOT NULL, `next_attempt` INTEGER NOT NULL, `error_code` TEXT)");
        // Unique per owner, so one owner cannot hold two outbox rows with the same client_id,
        // while different owners may reuse an id.
        SQLite.execSQL(connection, "CREATE UNIQUE INDEX IF NOT EXISTS `index_outbox_owner_client_id` ON `outbox` (`owner`, `client_id`)");
        // Column order lets lookups fix owner and state and then scan or range over next_attempt
        // in order.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_outbox_owner_state_next_attempt` ON `outbox` (`owner`, `state`, `next_attempt`)");
        // A message is identified by owner, conversation and server_id; sequence is a separate
        // non-key column and may repeat.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `offline_messages` (`owner` INTEGER NOT NULL, `conversation` TEXT NOT NULL, `server_id` INTEGER NOT NULL, `sequence` INTEGER NOT NULL, `payload` BLOB NOT NULL, `change_version` INTEGER NOT NULL, PRIMARY KEY(`owner`, `conversation`, `server_id`))");
        // Lets reads of one owner's conversation walk messages in sequence order without a sort.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_offline_messages_owner_conversation_sequence` ON `offline_messages` (`owner`, `conversation`, `sequence`)");
        // pinned and size are stored as INTEGER.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `offline_media` (`owner` INTEGER NOT NULL, `cache_key` TEXT NOT NULL, `folder` TEXT NOT NULL, `mime` TEXT NOT NULL, `size` INTEGER NOT NULL, `accessed` INTEGER NOT NULL, `pinned` INTEGER NOT NULL, PRIMARY KEY(`owner`, `cache_key`))");
        // Orders one owner's media by accessed, so the least recently accessed rows come first in
        // a scan.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_offline_media_owner_accessed` ON `offline_media` (`owner`, `accessed`)");
        // Uses the same key as offline_messages, so each message key can have at most one
        // tombstone row.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `offline_tombstones` (`owner` INTEGER NOT NULL, `conversation` TEXT NOT NULL, `server_id` INTEGER NOT NULL, PRIMARY KEY(`owner`, `conversation`, `server_id`))");
        // Keyed on range_start, so for one conversation only one range can begin at a given value;
        // range_end is not constrained relative to range_start.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `offline_ranges` (`owner` INTEGER NOT NULL, `conversation` TEXT NOT NULL, `range_start` INTEGER NOT NULL, `range_end` INTEGER NOT NULL, PRIMARY KEY(`owner`, `conversation`, `range_start`))");
        // Room reads the identity hash from the single row with id 42 when it opens the file.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps exactly one row even if table creation runs again.
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '1c2a2b1fc0a68a1c02840cfffea7aa43')");
      }

      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        // No table declares a foreign key, so the drop order does not matter; SQLite drops each
        // table's indexes along with it. room_master_table is not dropped here.
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `history`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `outbox`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `offline_messages`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `offline_media`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `offline_tombstones`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `offline_ranges`");
      }

      // Intentionally empty: all setup happens in createAllTables.
      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        // Runs on every open, not only the first, so change notifications work for each new
        // connection.
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
        // Room removes its full-text sync triggers before a migration runs.
        DBUtil.dropFtsSyncTriggers(connection);
      }

      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      // Checks the tables one by one in a fixed order and stops at the first mismatch, so a
      // failure message names only that table and the later tables are left unchecked.
      // TableInfo.Column takes name, type, not-null flag, 1-based primary key position (0 means
      // not in the key), default value and origin.
      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(
          @NonNull final SQLiteConnection connection) {
        final Map<String, TableInfo.Column> _columnsHistory = new HashMap<String, TableInfo.Column>(3);
        // owner is key position 1 and cache_key is position 2, matching PRIMARY KEY(`owner`,
        // `cache_key`); swapping them would fail validation.
        _columnsHistory.put("owner", new TableInfo.Column("owner", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistory.put("cache_key", new TableInfo.Column("cache_key", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistory.put("payload", new TableInfo.Column("payload", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysHistory = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesHistory = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoHistory = new TableInfo("history", _columnsHistory, _foreignKeysHistory, _indicesHistory);
        // Reads the table's actual columns, foreign keys and indexes from the connection.
        final TableInfo _existingHistory = TableInfo.read(connection, "history");
        // TableInfo equality compares columns, foreign keys and indexes, so an extra or missing
        // index also counts as a mismatch.
        if (!_infoHistory.equals(_existingHistory)) {
          // The text pairs the table name with the record class it maps to and prints the expected
          // and found shapes.
          return new RoomOpenDelegate.ValidationResult(false, "history(tz.co.julio.replica.HistoryRecord).\n"
                  + " Expected:\n" + _infoHistory + "\n"
                  + " Found:\n" + _existingHistory);
        }
        final Map<String, TableInfo.Column> _columnsOutbox = new HashMap<String, TableInfo.Column>(9);
        // position is the only key column; AUTOINCREMENT does not appear in the column info that
        // gets compared.
        _columnsOutbox.put("position", new TableInfo.Column("position", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOutbox.put("owner", new TableInfo.Column("owner", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOutbox.put("client_id", new TableInfo.Column("client_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOutbox.put("conversation", new TableInfo.Column("conversation", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOutbox.put("payload", new TableInfo.Column("payload", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOutbox.put("state", new TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOutbox.put("attempts", new TableInfo.Column("attempts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOutbox.put("next_attempt", new TableInfo.Column("next_attempt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // notNull is false here to match the nullable error_code column; every other column in
        // this schema is true.
        _columnsOutbox.put("error_code", new TableInfo.Column("error_code", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysOutbox = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesOutbox = new HashSet<TableInfo.Index>(2);
        // An index matches only if its name, uniqueness, column list and sort orders all agree;
        // ASC is the default order for the CREATE INDEX statements above.
        _indicesOutbox.add(new TableInfo.Index("index_outbox_owner_client_id", true, Arrays.asList("owner", "client_id"), Arrays.asList("ASC", "ASC")));
        _indicesOutbox.add(new TableInfo.Index("index_outbox_owner_state_next_attempt", false, Arrays.asList("owner", "state", "next_attempt"), Arrays.asList("ASC", "ASC", "ASC")));
        final TableInfo _infoOutbox = new TableInfo("outbox", _columnsOutbox, _foreignKeysOutbox, _indicesOutbox);
        final TableInfo _existingOutbox = TableInfo.read(connection, "outbox");
        if (!_infoOutbox.equals(_existingOutbox)) {
          return new RoomOpenDelegate.ValidationResult(false, "outbox(tz.co.julio.replica.OutboxRecord).\n"
                  + " Expected:\n" + _infoOutbox + "\n"
                  + " Found:\n" + _existingOutbox);
        }
        final Map<String, TableInfo.Column> _columnsOfflineMessages = new HashMap<String, TableInfo.Column>(6);
        // Key positions 1 to 3 follow PRIMARY KEY(`owner`, `conversation`, `server_id`); sequence,
        // payload and change_version carry position 0.
        _columnsOfflineMessages.put("owner", new TableInfo.Column("owner", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineMessages.put("conversation", new TableInfo.Column("conversation", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineMessages.put("server_id", new TableInfo.Column("server_id", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineMessages.put("sequence", new TableInfo.Column("sequence", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineMessages.put("payload", new TableInfo.Column("payload", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineMessages.put("change_version", new TableInfo.Column("change_version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysOfflineMessages = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesOfflineMessages = new HashSet<TableInfo.Index>(1);
        _indicesOfflineMessages.add(new TableInfo.Index("index_offline_messages_owner_conversation_sequence", false, Arrays.asList("owner", "conversation", "sequence"), Arrays.asList("ASC", "ASC", "ASC")));
        final TableInfo _infoOfflineMessages = new TableInfo("offline_messages", _columnsOfflineMessages, _foreignKeysOfflineMessages, _indicesOfflineMessages);
        final TableInfo _existingOfflineMessages = TableInfo.read(connection, "offline_messages");
        if (!_infoOfflineMessages.equals(_existingOfflineMessages)) {
          return new RoomOpenDelegate.ValidationResult(false, "offline_messages(tz.co.julio.replica.MessageRecord).\n"
                  + " Expected:\n" + _infoOfflineMessages + "\n"
                  + " Found:\n" + _existingOfflineMessages);
        }
        final Map<String, TableInfo.Column> _columnsOfflineMedia = new HashMap<String, TableInfo.Column>(7);
        // owner and cache_key form the key as in history; the index on accessed is checked below.
        _columnsOfflineMedia.put("owner", new TableInfo.Column("owner", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineMedia.put("cache_key", new TableInfo.Column("cache_key", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineMedia.put("folder", new TableInfo.Column("folder", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineMedia.put("mime", new TableInfo.Column("mime", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineMedia.put("size", new TableInfo.Column("size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineMedia.put("accessed", new TableInfo.Column("accessed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineMedia.put("pinned", new TableInfo.Column("pinned", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysOfflineMedia = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesOfflineMedia = new HashSet<TableInfo.Index>(1);
        _indicesOfflineMedia.add(new TableInfo.Index("index_offline_media_owner_accessed", false, Arrays.asList("owner", "accessed"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoOfflineMedia = new TableInfo("offline_media", _columnsOfflineMedia, _foreignKeysOfflineMedia, _indicesOfflineMedia);
        final TableInfo _existingOfflineMedia = TableInfo.read(connection, "offline_media");
        if (!_infoOfflineMedia.equals(_existingOfflineMedia)) {
          return new RoomOpenDelegate.ValidationResult(false, "offline_media(tz.co.julio.replica.RetainedMediaRecord).\n"
                  + " Expected:\n" + _infoOfflineMedia + "\n"
                  + " Found:\n" + _existingOfflineMedia);
        }
        final Map<String, TableInfo.Column> _columnsOfflineTombstones = new HashMap<String, TableInfo.Column>(3);
        // Same three key positions as offline_messages, with no further columns and no indexes.
        _columnsOfflineTombstones.put("owner", new TableInfo.Column("owner", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineTombstones.put("conversation", new TableInfo.Column("conversation", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineTombstones.put("server_id", new TableInfo.Column("server_id", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysOfflineTombstones = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesOfflineTombstones = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoOfflineTombstones = new TableInfo("offline_tombstones", _columnsOfflineTombstones, _foreignKeysOfflineTombstones, _indicesOfflineTombstones);
        final TableInfo _existingOfflineTombstones = TableInfo.read(connection, "offline_tombstones");
        if (!_infoOfflineTombstones.equals(_existingOfflineTombstones)) {
          return new RoomOpenDelegate.ValidationResult(false, "offline_tombstones(tz.co.julio.replica.MessageTombstone).\n"
                  + " Expected:\n" + _infoOfflineTombstones + "\n"
                  + " Found:\n" + _existingOfflineTombstones);
        }
        final Map<String, TableInfo.Column> _columnsOfflineRanges = new HashMap<String, TableInfo.Column>(4);
        // range_start is key position 3; range_end carries position 0 because it is not part of
        // the key.
        _columnsOfflineRanges.put("owner", new TableInfo.Column("owner", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineRanges.put("conversation", new TableInfo.Column("conversation", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineRanges.put("range_start", new TableInfo.Column("range_start", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineRanges.put("range_end", new TableInfo.Column("range_end", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysOfflineRanges = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesOfflineRanges = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoOfflineRanges = new TableInfo("offline_ranges", _columnsOfflineRanges, _foreignKeysOfflineRanges, _indicesOfflineRanges);
        final TableInfo _existingOfflineRanges = TableInfo.read(connection, "offline_ranges");
        if (!_infoOfflineRanges.equals(_existingOfflineRanges)) {
          return new RoomOpenDelegate.ValidationResult(false, "offline_ranges(tz.co.julio.replica.HistoryRange).\n"
                  + " Expected:\n" + _infoOfflineRanges + "\n"
                  + " Found:\n" + _existingOfflineRanges);
        }
        // Reached only after all six tables match.
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
    return _openDelegate;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty: the schema declares no full-text shadow tables and no views.
    final Map<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final Map<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // The six names must match the CREATE statements, or writes to a missing name would not notify
    // observers.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "history", "outbox", "offline_messages", "offline_media", "offline_tombstones", "offline_ranges");
  }

  @Override
  public void clearAllTables() {
    // Deletes the rows of all six tables while keeping their structure; false fits the empty
    // foreign key sets checked in onValidateSchema.
    super.performClear(false, "history", "outbox", "offline_messages", "offline_media", "offline_tombstones", "offline_ranges");
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // The DAO reports its own converter classes, and Room checks that each one has been supplied.
    _typeConvertersMap.put(OfflineDao.class, OfflineDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs are declared, so the set is empty.
    final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // No auto-migrations are registered, so this list is empty.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public OfflineDao records() {
    if (_offlineDao != null) {
      return _offlineDao;
    } else {
      synchronized(this) {
        if(_offlineDao == null) {
          _offlineDao = new OfflineDao_Impl(this);
        }
        return _offlineDao;
      }
    }
  }
}
