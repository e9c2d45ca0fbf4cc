/*
 * Stores and reads an offline copy of per-owner data in six SQLite tables through Room: keyed
 * history payloads, conversation messages, message tombstones, fetched sequence ranges, an outbox
 * of unsent items, and retained media metadata. Writes go through six insert adapters built once
 * in the constructor. Each adapter binds one entity type to a fixed INSERT OR REPLACE or INSERT OR
 * IGNORE statement, while reads, updates and deletes prepare their SQL on each call. Every
 * blocking method borrows a connection from the shared RoomDatabase, runs writes inside a
 * transaction and reads as read-only, and closes its statement in a finally block. The
 * Flow-returning queries run again whenever Room reports a write to the tables they list, so
 * writes made here reach their collectors. Every method except the six argument-less clear methods
 * filters by, or writes, an integer owner; those six wipe a whole table for all owners.
 */
package tz.co.julio.replica;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.coroutines.FlowUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class OfflineDao_Impl implements OfflineDao {
  // Shared database handle. Each method borrows a connection from it for the length of one call,
  // so this class keeps no connection or statement open between calls.
  private final RoomDatabase __db;

  // Used only by put. A history row that collides on a key is replaced.
  private final EntityInsertAdapter<HistoryRecord> __insertAdapterOfHistoryRecord;

  // Used only by messages. A colliding message row is replaced, so inserting a message again
  // overwrites its sequence, payload and change version.
  private final EntityInsertAdapter<MessageRecord> __insertAdapterOfMessageRecord;

  // Used only by tombstones. Colliding rows are skipped, so the tombstone stored first stays.
  private final EntityInsertAdapter<MessageTombstone> __insertAdapterOfMessageTombstone;

  // Used only by range. A colliding range row is replaced.
  private final EntityInsertAdapter<HistoryRange> __insertAdapterOfHistoryRange;

  // Used only by enqueue. Colliding outbox rows are skipped rather than replaced, so a queued item
  // keeps its state and attempt count.
  private final EntityInsertAdapter<OutboxRecord> __insertAdapterOfOutboxRecord;

  // Used only by the single-record media method. Replacing a row also overwrites its accessed
  // value and pinned flag with the ones on the new record.
  private final EntityInsertAdapter<RetainedMediaRecord> __insertAdapterOfRetainedMediaRecord;

  // Builds one insert adapter per entity type up front. Each adapter pairs an SQL statement with a
  // bind method, and the bind method's parameter order must match the column list of its
  // statement, starting at index 1.
  public OfflineDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfHistoryRecord = new EntityInsertAdapter<HistoryRecord>() {
      @Override
      protected @NonNull String createQuery() {
        // OR REPLACE means a row that collides with a primary or unique key of history is deleted
        // and this one is inserted in its place, instead of the insert failing.
        return "INSERT OR REPLACE INTO `history` (`owner`,`cache_key`,`payload`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          final HistoryRecord entity) {
        // Parameters are bound by position: 1 is owner, 2 is cache_key and 3 is payload, following
        // the column list above. Reordering only one side would store values in the wrong columns.
        statement.bindLong(1, entity.getOwner());
        // A null field is bound as SQL NULL rather than being passed to bindText or bindBlob.
        // Every nullable String and byte array in this class follows the same pattern.
        if (entity.getKey() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getKey());
        }
        if (entity.getPayload() == null) {
          statement.bindNull(3);
        } else {
          statement.bindBlob(3, entity.getPayload());
        }
      }
    };
    this.__insertAdapterOfMessageRecord = new EntityInsertAdapter<MessageRecord>() {
      @Override
      protected @NonNull String createQuery() {
        return "INSERT OR REPLACE INTO `offline_messages` (`owner`,`conversation`,`server_id`,`sequence`,`payload`,`change_version`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          final MessageRecord entity) {
        statement.bindLong(1, entity.getOwner());
        if (entity.getConversation() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getConversation());
        }
        // server_id is bound as a long here, but the queries read it back through an int cast, so
        // only values that fit in an int come back unchanged.
        statement.bindLong(3, entity.getServerId());
        statement.bindLong(4, entity.getSequence());
        if (entity.getPayload() == null) {
          statement.bindNull(5);
        } else {
          statement.bindBlob(5, entity.getPayload());
        }
        statement.bindLong(6, entity.getChangeVersion());
      }
    };
    this.__insertAdapterOfMessageTombstone = new EntityInsertAdapter<MessageTombstone>() {
      @Override
      protected @NonNull String createQuery() {
        // OR IGNORE drops a row that collides with a key or unique constraint and raises no error.
        // Inserting the same tombstone twice leaves one row, and the call still succeeds.
        return "INSERT OR IGNORE INTO `offline_tombstones` (`owner`,`conversation`,`server_id`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          final MessageTombstone entity) {
        statement.bindLong(1, entity.getOwner());
        if (entity.getConversation() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getConversation());
        }
        statement.bindLong(3, entity.getServerId());
      }
    };
    this.__insertAdapterOfHistoryRange = new EntityInsertAdapter<HistoryRange>() {
      @Override
      protected @NonNull String createQuery() {
        // Replacement applies only when a new range collides on a key. Ranges that merely overlap
        // stay as separate rows unless removeRanges deletes them.
        return "INSERT OR REPLACE INTO `offline_ranges` (`owner`,`conversation`,`range_start`,`range_end`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement, final HistoryRange entity) {
        statement.bindLong(1, entity.getOwner());
        if (entity.getConversation() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getConversation());
        }
        statement.bindLong(3, entity.getStart());
        statement.bindLong(4, entity.getEnd());
      }
    };
    this.__insertAdapterOfOutboxRecord = new EntityInsertAdapter<OutboxRecord>() {
      @Override
      protected @NonNull String createQuery() {
        // nullif(?, 0) turns a bound position of 0 into NULL and passes any other value through. A
        // record with position 0 therefore stores NULL in that column, or lets SQLite assign a
        // value if the column is an integer primary key; a position of 5 stores 5.
        return "INSERT OR IGNORE INTO `outbox` (`position`,`owner`,`client_id`,`conversation`,`payload`,`state`,`attempts`,`next_attempt`,`error_code`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement, final OutboxRecord entity) {
        // Bound as a plain long even for a new record; the nullif in the SQL, not this line,
        // handles the 0 case.
        statement.bindLong(1, entity.getPosition());
        statement.bindLong(2, entity.getOwner());
        if (entity.getClient() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getClient());
        }
        if (entity.getConversation() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getConversation());
        }
        if (entity.getPayload() == null) {
          statement.bindNull(5);
        } else {
          statement.bindBlob(5, entity.getPayload());
        }
        if (entity.getState() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getState());
        }
        // attempts and next_attempt are written exactly as given. status later increments attempts
        // in SQL.
        statement.bindLong(7, entity.getAttempts());
        statement.bindLong(8, entity.getNextAttempt());
        if (entity.getErrorCode() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getErrorCode());
        }
      }
    };
    this.__insertAdapterOfRetainedMediaRecord = new EntityInsertAdapter<RetainedMediaRecord>() {
      @Override
      protected @NonNull String createQuery() {
        // Seven columns. OR REPLACE overwrites a colliding row completely, including pinned and
        // accessed.
        return "INSERT OR REPLACE INTO `offline_media` (`owner`,`cache_key`,`folder`,`mime`,`size`,`accessed`,`pinned`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          final RetainedMediaRecord entity) {
        statement.bindLong(1, entity.getOwner());
        if (entity.getKey() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getKey());
        }
        if (entity.getFolder() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getFolder());
        }
        if (entity.getMime() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getMime());
        }
        statement.bindLong(5, entity.getSize());
        statement.bindLong(6, entity.getAccessed());
        // SQLite has no boolean type, so pinned is stored as 1 or 0. The reads below turn any
        // nonzero value back into true.
        final int _tmp = entity.getPinned() ? 1 : 0;
        statement.bindLong(7, _tmp);
      }
    };
  }

  // Writes one history row. The null check throws NullPointerException before any connection is
  // taken.
  @Override
  public void put(final HistoryRecord record) {
    if (record == null) throw new NullPointerException();
    // The arguments false and true mean not read-only and inside a transaction. The insert commits
    // when the lambda returns and rolls back if it throws.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfHistoryRecord.insert(_connection, record);
      return null;
    });
  }

  // Inserts every record of the list inside one transaction, so a failure partway through leaves
  // none of them stored. An empty list runs a transaction that writes nothing, and a null list
  // throws before the database is touched.
  @Override
  public void messages(final List<MessageRecord> records) {
    if (records == null) throw new NullPointerException();
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfMessageRecord.insert(_connection, records);
      return null;
    });
  }

  // The same one-transaction batch as messages, but with OR IGNORE for each row. Duplicates,
  // whether within the list or already stored, are dropped while the other rows are kept.
  @Override
  public void tombstones(final List<MessageTombstone> rows) {
    if (rows == null) throw new NullPointerException();
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfMessageTombstone.insert(_connection, rows);
      return null;
    });
  }

  // Stores one fetched-range row with replace semantics.
  @Override
  public void range(final HistoryRange row) {
    if (row == null) throw new NullPointerException();
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfHistoryRange.insert(_connection, row);
      return null;
    });
  }

  // Queues one outbox record and returns the id that insertAndReturnId reports for this insert.
  // Because of OR IGNORE, a record that collides with an existing row is not stored.
  @Override
  public long enqueue(final OutboxRecord record) {
    if (record == null) throw new NullPointerException();
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      return __insertAdapterOfOutboxRecord.insertAndReturnId(_connection, record);
    });
  }

  // Overload of media(int). This one writes a single record with replace semantics, while the int
  // version reads.
  @Override
  public void media(final RetainedMediaRecord record) {
    if (record == null) throw new NullPointerException();
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfRetainedMediaRecord.insert(_connection, record);
      return null;
    });
  }

  // Looks up one history row by owner and cache key and returns null when none matches. A null key
  // binds NULL, and cache_key=NULL is never true in SQL, so a null key always yields null.
  @Override
  public HistoryRecord value(final int owner, final String key) {
    final String _sql = "SELECT * FROM history WHERE owner=? AND cache_key=?";
    // The arguments true and false ask for a read-only connection with no transaction, which a
    // single SELECT does not need.
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, owner);
        _argIndex = 2;
        if (key == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, key);
        }
        // Column positions are looked up by name because SELECT * returns the table's own column
        // order. A missing column throws here instead of reading the wrong field.
        final int _columnIndexOfOwner = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "owner");
        final int _columnIndexOfKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cache_key");
        final int _columnIndexOfPayload = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payload");
        final HistoryRecord _result;
        // step runs only once, so when several rows match, only the first one SQLite returns is
        // used.
        if (_stmt.step()) {
          final int _tmpOwner;
          // Column values are read as long and narrowed to the int that the record constructor
          // takes.
          _tmpOwner = (int) (_stmt.getLong(_columnIndexOfOwner));
          final String _tmpKey;
          if (_stmt.isNull(_columnIndexOfKey)) {
            _tmpKey = null;
          } else {
            _tmpKey = _stmt.getText(_columnIndexOfKey);
          }
          final byte[] _tmpPayload;
          if (_stmt.isNull(_columnIndexOfPayload)) {
            _tmpPayload = null;
          } else {
            _tmpPayload = _stmt.getBlob(_columnIndexOfPayload);
          }
          _result = new HistoryRecord(_tmpOwner,_tmpKey,_tmpPayload);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        // Closing in finally releases the prepared statement even when binding or reading throws.
        _stmt.close();
      }
    });
  }

  // Reactive form of value. The Flow runs the same query when collected and again after Room sees
  // a write to history, and each time it emits the row or null.
  @Override
  public Flow<HistoryRecord> observe(final int owner, final String key) {
    final String _sql = "SELECT * FROM history WHERE owner=? AND cache_key=?";
    // Room watches the tables in this array for invalidation at table level. A write to any
    // history row, even one for another owner or key, makes the query run again.
    return FlowUtil.createFlow(__db, false, new String[] {"history"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, owner);
        _argIndex = 2;
        if (key == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, key);
        }
        final int _columnIndexOfOwner = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "owner");
        final int _columnIndexOfKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cache_key");
        final int _columnIndexOfPayload = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payload");
        final HistoryRecord _result;
        if (_stmt.step()) {
          final int _tmpOwner;
          _tmpOwner = (int) (_stmt.getLong(_columnIndexOfOwner));
          final String _tmpKey;
          if (_stmt.isNull(_columnIndexOfKey)) {
            _tmpKey = null;
          } else {
            _tmpKey = _stmt.getText(_columnIndexOfKey);
          }
          final byte[] _tmpPayload;
          if (_stmt.isNull(_columnIndexOfPayload)) {
            _tmpPayload = null;
          } else {
            _tmpPayload = _stmt.getBlob(_columnIndexOfPayload);
          }
          _result = new HistoryRecord(_tmpOwner,_tmpKey,_tmpPayload);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns every history row of the owner whose cache key starts with personal-feed:. Order is
  // unspecified because the query has no ORDER BY.
  @Override
  public List<HistoryRecord> feedProjections(final int owner) {
    // LIKE with a trailing % is a prefix match. SQLite's LIKE ignores ASCII case by default, so a
    // key beginning PERSONAL-FEED: matches too.
    final String _sql = "SELECT * FROM history WHERE owner=? AND cache_key LIKE 'personal-feed:%'";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, owner);
        final int _columnIndexOfOwner = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "owner");
        final int _columnIndexOfKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cache_key");
        final int _columnIndexOfPayload = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payload");
        final List<HistoryRecord> _result = new ArrayList<HistoryRecord>();
        // Each step yields one row. When nothing matches, the loop never runs and an empty list is
        // returned, not null.
        while (_stmt.step()) {
          final HistoryRecord _item;
          final int _tmpOwner;
          _tmpOwner = (int) (_stmt.getLong(_columnIndexOfOwner));
          final String _tmpKey;
          if (_stmt.isNull(_columnIndexOfKey)) {
            _tmpKey = null;
          } else {
            _tmpKey = _stmt.getText(_columnIndexOfKey);
          }
          final byte[] _tmpPayload;
          if (_stmt.isNull(_columnIndexOfPayload)) {
            _tmpPayload = null;
          } else {
            _tmpPayload = _stmt.getBlob(_columnIndexOfPayload);
          }
          _item = new HistoryRecord(_tmpOwner,_tmpKey,_tmpPayload);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Same shape as feedProjections but with the together: prefix. The result is empty, never null,
  // when no key matches.
  @Override
  public List<HistoryRecord> togetherProjections(final int owner) {
    final String _sql = "SELECT * FROM history WHERE owner=? AND cache_key LIKE 'together:%'";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, owner);
        final int _columnIndexOfOwner = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "owner");
        final int _columnIndexOfKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cache_key");
        final int _columnIndexOfPayload = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payload");
        final List<HistoryRecord> _result = new ArrayList<HistoryRecord>();
        while (_stmt.step()) {
          final HistoryRecord _item;
          final int _tmpOwner;
          _tmpOwner = (int) (_stmt.getLong(_columnIndexOfOwner));
          final String _tmpKey;
          if (_stmt.isNull(_columnIndexOfKey)) {
            _tmpKey = null;
          } else {
            _tmpKey = _stmt.getText(_columnIndexOfKey);
          }
          final byte[] _tmpPayload;
          if (_stmt.isNull(_columnIndexOfPayload)) {
            _tmpPayload = null;
          } else {
            _tmpPayload = _stmt.getBlob(_columnIndexOfPayload);
          }
          _item = new HistoryRecord(_tmpOwner,_tmpKey,_tmpPayload);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns only the cache_key values of the owner's history rows whose key starts with thread:,
  // up to 200 of them.
  @Override
  public List<String> retainedThreads(final int owner) {
    // With LIMIT 200 but no ORDER BY, SQLite decides which 200 keys come back when more exist.
    final String _sql = "SELECT cache_key FROM history WHERE owner=? AND cache_key LIKE 'thread:%' LIMIT 200";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, owner);
        final List<String> _result = new ArrayList<String>();
        while (_stmt.step()) {
          final String _item;
          // The projection has a single column, so it is read by fixed index 0 instead of by name.
          if (_stmt.isNull(0)) {
            _item = null;
          } else {
            _item = _stmt.getText(0);
          }
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns one page of stored messages older than a given sequence: rows with sequence strictly
  // below before, newest first, at most limit of them. For stored sequences 97 to 100, before 100
  // and limit 2, it returns 99 and then 98.
  @Override
  public List<MessageRecord> page(final int owner, final String conversation, final long before,
      final int limit) {
    final String _sql = "SELECT * FROM offline_messages WHERE owner=? AND conversation=? AND sequence<? ORDER BY sequence DESC LIMIT ?";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, owner);
        _argIndex = 2;
        if (conversation == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, conversation);
        }
        _argIndex = 3;
        // The bound is strict, so a message whose sequence equals before is excluded. Passing the
        // sequence of the oldest row already shown therefore gives the next older page with no
        // repeats.
        _stmt.bindLong(_argIndex, before);
        _argIndex = 4;
        // SQLite treats a negative LIMIT as no limit, so a limit of -1 returns every older message
        // and a limit of 0 returns none.
        _stmt.bindLong(_argIndex, limit);
        final int _columnIndexOfOwner = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "owner");
        final int _columnIndexOfConversation = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "conversation");
        final int _columnIndexOfServerId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "server_id");
        final int _columnIndexOfSequence = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sequence");
        final int _columnIndexOfPayload = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payload");
        final int _columnIndexOfChangeVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "change_version");
        final List<MessageRecord> _result = new ArrayList<MessageRecord>();
        while (_stmt.step()) {
          final MessageRecord _item;
          final int _tmpOwner;
          _tmpOwner = (int) (_stmt.getLong(_columnIndexOfOwner));
          final String _tmpConversation;
          if (_stmt.isNull(_columnIndexOfConversation)) {
            _tmpConversation = null;
          } else {
            _tmpConversation = _stmt.getText(_columnIndexOfConversation);
          }
          final int _tmpServerId;
          // server_id, like owner, comes back as a long and is narrowed to int for the
          // MessageRecord constructor.
          _tmpServerId = (int) (_stmt.getLong(_columnIndexOfServerId));
          final long _tmpSequence;
          _tmpSequence = _stmt.getLong(_columnIndexOfSequence);
          final byte[] _tmpPayload;
          if (_stmt.isNull(_columnIndexOfPayload)) {
            _tmpPayload = null;
          } else {
            _tmpPayload = _stmt.getBlob(_columnIndexOfPayload);
          }
          final long _tmpChangeVersion;
          _tmpChangeVersion = _stmt.getLong(_columnIndexOfChangeVersion);
          _item = new MessageRecord(_tmpOwner,_tmpConversation,_tmpServerId,_tmpSequence,_tmpPayload,_tmpChangeVersion);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Flow version of page. It runs again after any write to offline_messages, using the before and
  // limit captured when the Flow was created, so newer rows at or above before never enter the
  // page.
  @Override
  public Flow<List<MessageRecord>> observePage(final int owner, final String conversation,
      final long before, final int limit) {
    final String _sql = "SELECT * FROM offline_messages WHERE owner=? AND conversation=? AND sequence<? ORDER BY sequence DESC LIMIT ?";
    // Only offline_messages is watched, so changes to ranges or the outbox do not cause a new
    // emission here, unlike observeMessages.
    return FlowUtil.createFlow(__db, false, new String[] {"offline_messages"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, owner);
        _argIndex = 2;
        if (conversation == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, conversation);
        }
        _argIndex = 3;
        _stmt.bindLong(_argIndex, before);
        _argIndex = 4;
        _stmt.bindLong(_argIndex, limit);
        final int _columnIndexOfOwner = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "owner");
        final int _columnIndexOfConversation = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "conversation");
        final int _columnIndexOfServerId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "server_id");
        final int _columnIndexOfSequence = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sequence");
        final int _columnIndexOfPayload = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payload");
        final int _columnIndexOfChangeVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "change_version");
        final List<MessageRecord> _result = new ArrayList<MessageRecord>();
        while (_stmt.step()) {
          final MessageRecord _item;
          final int _tmpOwner;
          _tmpOwner = (int) (_stmt.getLong(_columnIndexOfOwner));
          final String _tmpConversation;
          if (_stmt.isNull(_columnIndexOfConversation)) {
            _tmpConversation = null;
          } else {
            _tmpConversation = _stmt.getText(_columnIndexOfConversation);
          }
          final int _tmpServerId;
          _tmpServerId = (int) (_stmt.getLong(_columnIndexOfServerId));
          final long _tmpSequence;
          _tmpSequence = _stmt.getLong(_columnIndexOfSequence);
          final byte[] _tmpPayload;
          if (_stmt.isNull(_columnIndexOfPayload)) {
            _tmpPayload = null;
          } else {
            _tmpPayload = _stmt.getBlob(_columnIndexOfPayload);
          }
          final long _tmpChangeVersion;
          _tmpChangeVersion = _stmt.getLong(_columnIndexOfChangeVersion);
          _item = new MessageRecord(_tmpOwner,_tmpConversation,_tmpServerId,_tmpSequence,_tmpPayload,_tmpChangeVersion);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Merged timeline for one conversation of one owner. The inner query picks the stored range
  // whose range_start is at or below before and whose range_end is highest. It then takes messages
  // from that range_start up to but not including before, newest first, capped at limit. With
  // ranges 10-40 and 50-120 and before 100, the start is 50, so sequences 50 to 99 qualify. With
  // no such range, COALESCE falls back to 0. Every outbox row of the conversation is appended,
  // with no cap.
  @Override
  public Flow<List<LocalMessageRow>> observeMessages(final int owner, final String conversation,
      final long before, final int limit) {
    // Stored rows get pending 0, position 0 and state ''. Outbox rows get pending 1 and sequence
    // 2147483647, the largest int. The closing ORDER BY sorts the whole union ascending, so the
    // chosen stored messages come out oldest first, and outbox rows sort after any stored sequence
    // below that value, in position order. The stored part sits in a subquery because SQLite does
    // not allow ORDER BY or LIMIT on one member of a compound SELECT.
    final String _sql = "SELECT payload,0 AS pending,sequence,0 AS position,'' AS state FROM (SELECT * FROM offline_messages WHERE owner=? AND conversation=? AND sequence<? AND sequence>=COALESCE((SELECT range_start FROM offline_ranges WHERE owner=? AND conversation=? AND range_start<=? ORDER BY range_end DESC LIMIT 1),0) ORDER BY sequence DESC LIMIT ?) UNION ALL SELECT payload,1 AS pending,2147483647 AS sequence,position,state FROM outbox WHERE owner=? AND conversation=? ORDER BY sequence,position";
    // Runs the query again after a write to any of the three tables. A new message, a changed
    // range, or an outbox enqueue, status update or removal each cause the list to be emitted
    // again.
    return FlowUtil.createFlow(__db, false, new String[] {"offline_messages",
        "offline_ranges",
        "outbox"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Nine parameters, in the order they appear in the SQL: owner, conversation and before for
        // the message filter; owner, conversation and before for the range subquery; limit; then
        // owner and conversation for the outbox part.
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, owner);
        _argIndex = 2;
        if (conversation == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, conversation);
        }
        _argIndex = 3;
        _stmt.bindLong(_argIndex, before);
        _argIndex = 4;
        _stmt.bindLong(_argIndex, owner);
        _argIndex = 5;
        if (conversation == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, conversation);
        }
        _argIndex = 6;
        _stmt.bindLong(_argIndex, before);
        _argIndex = 7;
        _stmt.bindLong(_argIndex, limit);
        _argIndex = 8;
        _stmt.bindLong(_argIndex, owner);
        _argIndex = 9;
        if (conversation == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, conversation);
        }
        // Fixed indexes work because the SELECT list names its columns explicitly, in this order,
        // in both halves of the union.
        final int _columnIndexOfPayload = 0;
        final int _columnIndexOfPending = 1;
        final int _columnIndexOfSequence = 2;
        final int _columnIndexOfPosition = 3;
        final int _columnIndexOfState = 4;
        final List<LocalMessageRow> _result = new ArrayList<LocalMessageRow>();
        while (_stmt.step()) {
          final LocalMessageRow _item;
          final byte[] _tmpPayload;
          if (_stmt.isNull(_columnIndexOfPayload)) {
            _tmpPayload = null;
          } else {
            _tmpPayload = _stmt.getBlob(_columnIndexOfPayload);
          }
          final boolean _tmpPending;
          final int _tmp;
          // pending is always 0 or 1, taken from the SQL literals, and becomes a boolean here.
          _tmp = (int) (_stmt.getLong(_columnIndexOfPending));
          _tmpPending = _tmp != 0;
          final long _tmpSequence;
          _tmpSequence = _stmt.getLong(_columnIndexOfSequence);
          final long _tmpPosition;
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition);
          final String _tmpState;
          // state is '' for stored rows, not NULL, so null comes back here only for an outbox row
          // whose state column is NULL.
          if (_stmt.isNull(_columnIndexOfState)) {
            _tmpState = null;
          } else {
            _tmpState = _stmt.getText(_columnIndexOfState);
          }
          _item = new LocalMessageRow(_tmpPayload,_tmpPending,_tmpSequence,_tmpPosition,_tmpState);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Fetches the stored messages of one conversation whose server_id is in ids. Result order is
  // unspecified, and ids with no stored row are simply absent from the result.
  @Override
  public List<MessageRecord> messageRows(final int owner, final String conversation,
      final List<Integer> ids) {
    final StringBuilder _sb = new StringBuilder();
    _sb.append("SELECT * FROM offline_messages WHERE owner=");
    _sb.append("?");
    _sb.append(" AND conversation=");
    _sb.append("?");
    _sb.append(" AND server_id IN (");
    // The placeholder count comes from the list size. A null list throws here, before any
    // connection is taken, and an empty list produces IN (), which SQLite accepts and which
    // matches nothing. The statement needs two plus ids.size() variables, so the list must stay
    // within SQLite's limit on bound variables.
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_sb, _inputSize);
    _sb.append(")");
    final String _sql = _sb.toString();
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, owner);
        _argIndex = 2;
        if (conversation == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, conversation);
        }
        _argIndex = 3;
        // Ids are bound from index 3 onward, one per placeholder and in list order. A null element
        // binds NULL, which no server_id equals.
        for (Integer _item_1 : ids) {
          if (_item_1 == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindLong(_argIndex, _item_1);
          }
          _argIndex++;
        }
        final int _columnIndexOfOwner = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "owner");
        final int _columnIndexOfConversation = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "conversation");
        final int _columnIndexOfServerId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "server_id");
        final int _columnIndexOfSequence = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sequence");
        final int _columnIndexOfPayload = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payload");
        final int _columnIndexOfChangeVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "change_version");
        final List<MessageRecord> _result = new ArrayList<MessageRecord>();
        while (_stmt.step()) {
          final MessageRecord _item_2;
          final int _tmpOwner;
          _tmpOwner = (int) (_stmt.getLong(_columnIndexOfOwner));
          final String _tmpConversation;
          if (_stmt.isNull(_columnIndexOfConversation)) {
            _tmpConversation = null;
          } else {
            _tmpConversation = _stmt.getText(_columnIndexOfConversation);
          }
          final int _tmpServerId;
          _tmpServerId = (int) (_stmt.getLong(_columnIndexOfServerId));
          final long _tmpSequence;
          _tmpSequence = _stmt.getLong(_columnIndexOfSequence);
          final byte[] _tmpPayload;
          if (_stmt.isNull(_columnIndexOfPayload)) {
            _tmpPayload = null;
          } else {
            _tmpPayload = _stmt.getBlob(_columnIndexOfPayload);
          }
          final long _tmpChangeVersion;
          _tmpChangeVersion = _stmt.getLong(_columnIndexOfChangeVersion);
          _item_2 = new MessageRecord(_tmpOwner,_tmpConversation,_tmpServerId,_tmpSequence,_tmpPayload,_tmpChangeVersion);
          _result.add(_item_2);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns the ids that have a tombstone row for this owner and conversation. Each matching row
  // contributes one entry, in whatever order SQLite returns them, and ids with no tombstone are
  // left out.
  @Override
  public List<Integer> deleted(final int owner, final String conversation,
      final List<Integer> ids) {
    final StringBuilder _sb = new StringBuilder();
    _sb.append("SELECT server_id FROM offline_tombstones WHERE owner=");
    _sb.append("?");
    _sb.append(" AND conversation=");
    _sb.append("?");
    _sb.append(" AND server_id IN (");
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_sb, _inputSize);
    _sb.append(")");
    final String _sql = _sb.toString();
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, owner);
        _argIndex = 2;
        if (conversation == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, conversation);
        }
        _argIndex = 3;
        for (Integer _item : ids) {
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindLong(_argIndex, _item);
          }
          _argIndex++;
        }
        final List<Integer> _result = new ArrayList<Integer>();
        while (_stmt.step()) {
          final Integer _item_1;
          if (_stmt.isNull(0)) {
            _item_1 = null;
          } else {
            // server_id is narrowed to int to match the Integer list passed in. A NULL column
            // would come back as a null element.
            _item_1 = (int) (_stmt.getLong(0));
          }
          _result.add(_item_1);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Finds stored ranges of the conversation that share at least one sequence with start..end, both
  // ends inclusive. The id argument is matched against the conversation column.
  @Override
  public List<HistoryRange> overlaps(final int owner, final String id, final long start,
      final long end) {
    // Overlap test: range_end >= start and range_start <= end. A stored range 10-20 matches a
    // query of 20-30 because they touch at 20, but does not match a query of 21-30.
    final String _sql = "SELECT * FROM offline_ranges WHERE owner=? AND conversation=? AND range_end>=? AND range_start<=?";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, owner);
        _argIndex = 2;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _argIndex = 3;
        _stmt.bindLong(_argIndex, start);
        _argIndex = 4;
        _stmt.bindLong(_argIndex, end);
        final int _columnIndexOfOwner = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "owner");
        final int _columnIndexOfConversation = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "conversation");
        final int _columnIndexOfStart = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "range_start");
        final int _columnIndexOfEnd = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "range_end");
        final List<HistoryRange> _result = new ArrayList<HistoryRange>();
        while (_stmt.step()) {
          final HistoryRange _item;
          final int _tmpOwner;
          _tmpOwner = (int) (_stmt.getLong(_columnIndexOfOwner));
          final String _tmpConversation;
          if (_stmt.isNull(_columnIndexOfConversation)) {
            _tmpConversation = null;
          } else {
            _tmpConversation = _stmt.getText(_columnIndexOfConversation);
          }
          final long _tmpStart;
          _tmpStart = _stmt.getLong(_columnIndexOfStart);
          final long _tmpEnd;
          _tmpEnd = _stmt.getLong(_columnIndexOfEnd);
          _item = new HistoryRange(_tmpOwner,_tmpConversation,_tmpStart,_tmpEnd);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns all stored ranges of the conversation in no specified order, or an empty list when
  // there are none.
  @Override
  public List<HistoryRange> ranges(final int owner, final String id) {
    final String _sql = "SELECT * FROM offline_ranges WHERE owner=? AND conversation=?";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, owner);
        _argIndex = 2;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        final int _columnIndexOfOwner = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "owner");
        final int _columnIndexOfConversation = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "conversation");
        final int _columnIndexOfStart = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "range_start");
        final int _columnIndexOfEnd = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "range_end");
        final List<HistoryRange> _result = new ArrayList<HistoryRange>();
        while (_stmt.step()) {
          final HistoryRange _item;
          final int _tmpOwner;
          _tmpOwner = (int) (_stmt.getLong(_columnIndexOfOwner));
          final String _tmpConversation;
          if (_stmt.isNull(_columnIndexOfConversation)) {
            _tmpConversation = null;
          } else {
            _tmpConversation = _stmt.getText(_columnIndexOfConversation);
          }
          final long _tmpStart;
          _tmpStart = _stmt.getLong(_columnIndexOfStart);
          final long _tmpEnd;
          _tmpEnd = _stmt.getLong(_columnIndexOfEnd);
          _item = new HistoryRange(_tmpOwner,_tmpConversation,_tmpStart,_tmpEnd);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Blocking counterpart of the stored half of observeMessages, returning full MessageRecord rows
  // newest first. The range subquery sets the lower bound, so messages below the start of the
  // covering range are excluded even when older rows exist.
  @Override
  public List<MessageRecord> retainedPage(final int owner, final String id, final long before,
      final int limit) {
    // Example: sequences 5, 30 and 60 to 99 are stored, there is one range 50-120, before is 100
    // and limit is 3. The bound is 50 and the result is 99, 98, 97; sequence 30 is never returned
    // for this before. If no range starts at or below before, the bound is 0 and only sequence <
    // before limits the page.
    final String _sql = "SELECT * FROM offline_messages WHERE owner=? AND conversation=? AND sequence<? AND sequence>=COALESCE((SELECT range_start FROM offline_ranges WHERE owner=? AND conversation=? AND range_start<=? ORDER BY range_end DESC LIMIT 1),0) ORDER BY sequence DESC LIMIT ?";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, owner);
        _argIndex = 2;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _argIndex = 3;
        _stmt.bindLong(_argIndex, before);
        _argIndex = 4;
        _stmt.bindLong(_argIndex, owner);
        // id and before are bound a second time because the range subquery repeats the same
        // filters. Parameters 4 to 6 must mirror parameters 1 to 3.
        _argIndex = 5;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _argIndex = 6;
        _stmt.bindLong(_argIndex, before);
        _argIndex = 7;
        _stmt.bindLong(_argIndex, limit);
        final int _columnIndexOfOwner = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "owner");
        final int _columnIndexOfConversation = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "conversation");
        final int _columnIndexOfServerId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "server_id");
        final int _columnIndexOfSequence = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sequence");
        final int _columnIndexOfPayload = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payload");
        final int _columnIndexOfChangeVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "change_version");
        final List<MessageRecord> _result = new ArrayList<MessageRecord>();
        while (_stmt.step()) {
          final MessageRecord _item;
          final int _tmpOwner;
          _tmpOwner = (int) (_stmt.getLong(_columnIndexOfOwner));
          final String _tmpConversation;
          if (_stmt.isNull(_columnIndexOfConversation)) {
            _tmpConversation = null;
          } else {
            _tmpConversation = _stmt.getText(_columnIndexOfConversation);
          }
          final int _tmpServerId;
          _tmpServerId = (int) (_stmt.getLong(_columnIndexOfServerId));
          final long _tmpSequence;
          _tmpSequence = _stmt.getLong(_columnIndexOfSequence);
          final byte[] _tmpPayload;
          if (_stmt.isNull(_columnIndexOfPayload)) {
            _tmpPayload = null;
          } else {
            _tmpPayload = _stmt.getBlob(_columnIndexOfPayload);
          }
          final long _tmpChangeVersion;
          _tmpChangeVersion = _stmt.getLong(_columnIndexOfChangeVersion);
          _item = new MessageRecord(_tmpOwner,_tmpConversation,_tmpServerId,_tmpSequence,_tmpPayload,_tmpChangeVersion);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns up to 200 outbox items of the owner in ascending position order, across all
  // conversations and in any state. The query does not filter on next_attempt.
  @Override
  public List<OutboxRecord> pending(final int owner) {
    final String _sql = "SELECT * FROM outbox WHERE owner=? ORDER BY position LIMIT 200";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, owner);
        final int _columnIndexOfPosition = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "position");
        final int _columnIndexOfOwner = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "owner");
        final int _columnIndexOfClient = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "client_id");
        final int _columnIndexOfConversation = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "conversation");
        final int _columnIndexOfPayload = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payload");
        final int _columnIndexOfState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "state");
        final int _columnIndexOfAttempts = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "attempts");
        final int _columnIndexOfNextAttempt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "next_attempt");
        final int _columnIndexOfErrorCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "error_code");
        final List<OutboxRecord> _result = new ArrayList<OutboxRecord>();
        while (_stmt.step()) {
          final OutboxRecord _item;
          final long _tmpPosition;
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition);
          final int _tmpOwner;
          _tmpOwner = (int) (_stmt.getLong(_columnIndexOfOwner));
          final String _tmpClient;
          if (_stmt.isNull(_columnIndexOfClient)) {
            _tmpClient = null;
          } else {
            _tmpClient = _stmt.getText(_columnIndexOfClient);
          }
          final String _tmpConversation;
          if (_stmt.isNull(_columnIndexOfConversation)) {
            _tmpConversation = null;
          } else {
            _tmpConversation = _stmt.getText(_columnIndexOfConversation);
          }
          final byte[] _tmpPayload;
          if (_stmt.isNull(_columnIndexOfPayload)) {
            _tmpPayload = null;
          } else {
            _tmpPayload = _stmt.getBlob(_columnIndexOfPayload);
          }
          final String _tmpState;
          if (_stmt.isNull(_columnIndexOfState)) {
            _tmpState = null;
          } else {
            _tmpState = _stmt.getText(_columnIndexOfState);
          }
          final int _tmpAttempts;
          _tmpAttempts = (int) (_stmt.getLong(_columnIndexOfAttempts));
          final long _tmpNextAttempt;
          _tmpNextAttempt = _stmt.getLong(_columnIndexOfNextAttempt);
          final String _tmpErrorCode;
          if (_stmt.isNull(_columnIndexOfErrorCode)) {
            _tmpErrorCode = null;
          } else {
            _tmpErrorCode = _stmt.getText(_columnIndexOfErrorCode);
          }
          // Rebuilds the full record, including attempts and error_code, so the caller sees what
          // status last wrote.
          _item = new OutboxRecord(_tmpPosition,_tmpOwner,_tmpClient,_tmpConversation,_tmpPayload,_tmpState,_tmpAttempts,_tmpNextAttempt,_tmpErrorCode);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns all media records of the owner, pinned ones included, ordered from the smallest
  // accessed value to the largest.
  @Override
  public List<RetainedMediaRecord> media(final int owner) {
    final String _sql = "SELECT * FROM offline_media WHERE owner=? ORDER BY accessed ASC";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, owner);
        final int _columnIndexOfOwner = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "owner");
        final int _columnIndexOfKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cache_key");
        final int _columnIndexOfFolder = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "folder");
        final int _columnIndexOfMime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mime");
        final int _columnIndexOfSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "size");
        final int _columnIndexOfAccessed = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "accessed");
        final int _columnIndexOfPinned = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pinned");
        final List<RetainedMediaRecord> _result = new ArrayList<RetainedMediaRecord>();
        while (_stmt.step()) {
          final RetainedMediaRecord _item;
          final int _tmpOwner;
          _tmpOwner = (int) (_stmt.getLong(_columnIndexOfOwner));
          final String _tmpKey;
          if (_stmt.isNull(_columnIndexOfKey)) {
            _tmpKey = null;
          } else {
            _tmpKey = _stmt.getText(_columnIndexOfKey);
          }
          final String _tmpFolder;
          if (_stmt.isNull(_columnIndexOfFolder)) {
            _tmpFolder = null;
          } else {
            _tmpFolder = _stmt.getText(_columnIndexOfFolder);
          }
          final String _tmpMime;
          if (_stmt.isNull(_columnIndexOfMime)) {
            _tmpMime = null;
          } else {
            _tmpMime = _stmt.getText(_columnIndexOfMime);
          }
          final long _tmpSize;
          _tmpSize = _stmt.getLong(_columnIndexOfSize);
          final long _tmpAccessed;
          _tmpAccessed = _stmt.getLong(_columnIndexOfAccessed);
          final boolean _tmpPinned;
          final int _tmp;
          // pinned reads back as true for any nonzero stored value.
          _tmp = (int) (_stmt.getLong(_columnIndexOfPinned));
          _tmpPinned = _tmp != 0;
          _item = new RetainedMediaRecord(_tmpOwner,_tmpKey,_tmpFolder,_tmpMime,_tmpSize,_tmpAccessed,_tmpPinned);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns a single media record by owner and cache key. It returns null when no row matches or
  // the key is null, and only the first matching row is read.
  @Override
  public RetainedMediaRecord mediaRecord(final int owner, final String key) {
    final String _sql = "SELECT * FROM offline_media WHERE owner=? AND cache_key=?";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, owner);
        _argIndex = 2;
        if (key == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, key);
        }
        final int _columnIndexOfOwner = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "owner");
        final int _columnIndexOfKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cache_key");
        final int _columnIndexOfFolder = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "folder");
        final int _columnIndexOfMime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mime");
        final int _columnIndexOfSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "size");
        final int _columnIndexOfAccessed = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "accessed");
        final int _columnIndexOfPinned = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pinned");
        final RetainedMediaRecord _result;
        if (_stmt.step()) {
          final int _tmpOwner;
          _tmpOwner = (int) (_stmt.getLong(_columnIndexOfOwner));
          final String _tmpKey;
          if (_stmt.isNull(_columnIndexOfKey)) {
            _tmpKey = null;
          } else {
            _tmpKey = _stmt.getText(_columnIndexOfKey);
          }
          final String _tmpFolder;
          if (_stmt.isNull(_columnIndexOfFolder)) {
            _tmpFolder = null;
          } else {
            _tmpFolder = _stmt.getText(_columnIndexOfFolder);
          }
          final String _tmpMime;
          if (_stmt.isNull(_columnIndexOfMime)) {
            _tmpMime = null;
          } else {
            _tmpMime = _stmt.getText(_columnIndexOfMime);
          }
          final long _tmpSize;
          _tmpSize = _stmt.getLong(_columnIndexOfSize);
          final long _tmpAccessed;
          _tmpAccessed = _stmt.getLong(_columnIndexOfAccessed);
          final boolean _tmpPinned;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfPinned));
          _tmpPinned = _tmp != 0;
          _result = new RetainedMediaRecord(_tmpOwner,_tmpKey,_tmpFolder,_tmpMime,_tmpSize,_tmpAccessed,_tmpPinned);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // The same prefix lookup as the other projection queries, for keys starting with moments:. Like
  // the others, it ignores ASCII case.
  @Override
  public List<HistoryRecord> momentProjections(final int owner) {
    final String _sql = "SELECT * FROM history WHERE owner=? AND cache_key LIKE 'moments:%'";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, owner);
        final int _columnIndexOfOwner = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "owner");
        final int _columnIndexOfKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cache_key");
        final int _columnIndexOfPayload = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payload");
        final List<HistoryRecord> _result = new ArrayList<HistoryRecord>();
        while (_stmt.step()) {
          final HistoryRecord _item;
          final int _tmpOwner;
          _tmpOwner = (int) (_stmt.getLong(_columnIndexOfOwner));
          final String _tmpKey;
          if (_stmt.isNull(_columnIndexOfKey)) {
            _tmpKey = null;
          } else {
            _tmpKey = _stmt.getText(_columnIndexOfKey);
          }
          final byte[] _tmpPayload;
          if (_stmt.isNull(_columnIndexOfPayload)) {
            _tmpPayload = null;
          } else {
            _tmpPayload = _stmt.getBlob(_columnIndexOfPayload);
          }
          _item = new HistoryRecord(_tmpOwner,_tmpKey,_tmpPayload);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Deletes the history row for this owner and key. When an existing row is removed, collectors of
  // observe for that key receive null on the next emission. A null or unknown key deletes nothing.
  @Override
  public void forget(final int owner, final String key) {
    final String _sql = "DELETE FROM history WHERE owner=? AND cache_key=?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, owner);
        _argIndex = 2;
        if (key == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, key);
        }
        // A DML statement finishes in one step. The return value is not used because no rows come
        // back.
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // Deletes the listed messages of one conversation in one transaction, with the same IN-list
  // rules as messageRows: an empty list deletes nothing and a null list throws before the database
  // is touched. Tombstones and ranges for those ids are left as they are.
  @Override
  public void removeMessages(final int owner, final String conversation,
      final List<Integer> ids) {
    final StringBuilder _sb = new StringBuilder();
    _sb.append("DELETE FROM offline_messages WHERE owner=");
    _sb.append("?");
    _sb.append(" AND conversation=");
    _sb.append("?");
    _sb.append(" AND server_id IN (");
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_sb, _inputSize);
    _sb.append(")");
    final String _sql = _sb.toString();
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, owner);
        _argIndex = 2;
        if (conversation == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, conversation);
        }
        _argIndex = 3;
        for (Integer _item : ids) {
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindLong(_argIndex, _item);
          }
          _argIndex++;
        }
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // Removes every stored message of one conversation and leaves its tombstones, ranges and outbox
  // rows in place.
  @Override
  public void clearMessages(final int owner, final String conversation) {
    final String _sql = "DELETE FROM offline_messages WHERE owner=? AND conversation=?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, owner);
        _argIndex = 2;
        if (conversation == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, conversation);
        }
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // Empties offline_messages for every owner. The overload with arguments limits this to one
  // conversation.
  @Override
  public void clearMessages() {
    final String _sql = "DELETE FROM offline_messages";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // Deletes the conversation's tombstones, so deleted reports only ids tombstoned after this call.
  @Override
  public void clearTombstones(final int owner, final String conversation) {
    final String _sql = "DELETE FROM offline_tombstones WHERE owner=? AND conversation=?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, owner);
        _argIndex = 2;
        if (conversation == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, conversation);
        }
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // Empties offline_tombstones for all owners.
  @Override
  public void clearTombstones() {
    final String _sql = "DELETE FROM offline_tombstones";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // Deletes every range of the conversation that overlaps start..end, using the same inclusive
  // test as overlaps, so a range that only touches an end is removed too. A partly overlapping
  // range is removed whole, not trimmed.
  @Override
  public void removeRanges(final int owner, final String id, final long start, final long end) {
    final String _sql = "DELETE FROM offline_ranges WHERE owner=? AND conversation=? AND range_end>=? AND range_start<=?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, owner);
        _argIndex = 2;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _argIndex = 3;
        _stmt.bindLong(_argIndex, start);
        _argIndex = 4;
        _stmt.bindLong(_argIndex, end);
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // Drops all ranges of one conversation. Afterwards, retainedPage and observeMessages use a lower
  // bound of 0 for that conversation.
  @Override
  public void clearRanges(final int owner, final String id) {
    final String _sql = "DELETE FROM offline_ranges WHERE owner=? AND conversation=?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, owner);
        _argIndex = 2;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // Empties offline_ranges for all owners.
  @Override
  public void clearRanges() {
    final String _sql = "DELETE FROM offline_ranges";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // Records one delivery attempt for the outbox item identified by owner and client id. In a
  // single statement it sets state, next_attempt and error_code and adds one to attempts, so two
  // calls add two with no read in between. When no row matches, nothing changes and no error is
  // raised.
  @Override
  public void status(final int owner, final String client, final String state, final long next,
      final String error) {
    // Parameters follow the SQL text, not the method signature: state, next and error first, then
    // owner and client for the WHERE clause.
    final String _sql = "UPDATE outbox SET state=?, attempts=attempts+1, next_attempt=?, error_code=? WHERE owner=? AND client_id=?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (state == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, state);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, next);
        _argIndex = 3;
        if (error == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, error);
        }
        _argIndex = 4;
        _stmt.bindLong(_argIndex, owner);
        _argIndex = 5;
        if (client == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, client);
        }
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // Removes one outbox item by owner and client id. A null or unknown client removes nothing.
  @Override
  public void remove(final int owner, final String client) {
    final String _sql = "DELETE FROM outbox WHERE owner=? AND client_id=?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, owner);
        _argIndex = 2;
        if (client == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, client);
        }
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // Drops every outbox item of one conversation, whatever its state.
  @Override
  public void clearOutbox(final int owner, final String conversation) {
    final String _sql = "DELETE FROM outbox WHERE owner=? AND conversation=?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, owner);
        _argIndex = 2;
        if (conversation == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, conversation);
        }
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // Empties the outbox for all owners.
  @Override
  public void clearOutbox() {
    final String _sql = "DELETE FROM outbox";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // Empties history for all owners, unlike deleteOwnerHistory, which limits the delete to one
  // owner.
  @Override
  public void clearHistory() {
    final String _sql = "DELETE FROM history";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // Sets the accessed value of one media record, which moves it later in the ascending order of
  // media(int). A missing row stays missing, because this statement does not insert.
  @Override
  public void touchMedia(final int owner, final String key, final long accessed) {
    final String _sql = "UPDATE offline_media SET accessed=? WHERE owner=? AND cache_key=?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, accessed);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, owner);
        _argIndex = 3;
        if (key == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, key);
        }
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // Deletes only the metadata row of one media record.
  @Override
  public void removeMedia(final int owner, final String key) {
    final String _sql = "DELETE FROM offline_media WHERE owner=? AND cache_key=?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, owner);
        _argIndex = 2;
        if (key == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, key);
        }
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // Sets or clears the pinned flag, stored as 1 or 0, without changing accessed or any other
  // column.
  @Override
  public void pinMedia(final int owner, final String key, final boolean pinned) {
    final String _sql = "UPDATE offline_media SET pinned=? WHERE owner=? AND cache_key=?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        final int _tmp = pinned ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, owner);
        _argIndex = 3;
        if (key == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, key);
        }
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // Empties offline_media for all owners.
  @Override
  public void clearMedia() {
    final String _sql = "DELETE FROM offline_media";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // Each deleteOwner method clears one table for one owner in its own transaction. Removing all of
  // an owner's data takes six calls, and a failure between them leaves the earlier deletions
  // committed.
  @Override
  public void deleteOwnerHistory(final int owner) {
    final String _sql = "DELETE FROM history WHERE owner=?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, owner);
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // Drops every outbox item of the owner across all conversations.
  @Override
  public void deleteOwnerOutbox(final int owner) {
    final String _sql = "DELETE FROM outbox WHERE owner=?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, owner);
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // Drops every stored message of the owner across all conversations.
  @Override
  public void deleteOwnerMessages(final int owner) {
    final String _sql = "DELETE FROM offline_messages WHERE owner=?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, owner);
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // Drops all media records of the owner.
  @Override
  public void deleteOwnerMedia(final int owner) {
    final String _sql = "DELETE FROM offline_media WHERE owner=?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, owner);
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // Drops all tombstones of the owner.
  @Override
  public void deleteOwnerTombstones(final int owner) {
    final String _sql = "DELETE FROM offline_tombstones WHERE owner=?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, owner);
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // Drops all ranges of the owner.
  @Override
  public void deleteOwnerRanges(final int owner) {
    final String _sql = "DELETE FROM offline_ranges WHERE owner=?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, owner);
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // Returns an empty list because no query or adapter here uses a type converter; every value maps
  // directly to a long, text or blob, with booleans stored as 1 or 0.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
