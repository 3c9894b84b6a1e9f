/*
 * Stores private chats in two SQLite tables, private_chat_messages and private_chat_list, and
 * hands out the two DAOs that read and write them. createOpenHelper wraps a delegate in a
 * RoomOpenHelper. The delegate creates the schema on a fresh file and drops it on a destructive
 * migration. On each open it checks that the tables, columns and indices on disk match the
 * expected shape exactly. createInvalidationTracker registers both tables so observers are
 * notified of writes to either one. clearAllTables empties both tables in one transaction and then
 * compacts the file.
 */
package com.alvetec.app;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PrivateChatsDatabase_Impl extends PrivateChatsDatabase {
  // Created on the first call to privateChatListDao and reused after that. It is volatile so that
  // the unlocked fast-path read sees a fully constructed instance published by another thread.
  private volatile PrivateChatListDao _privateChatListDao;

  // Holds the single message DAO. It is created and published the same way as the list DAO field
  // above.
  private volatile PrivateChatMessageDao _privateChatMessageDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The 1 is the schema version RoomOpenHelper compares with the file's stored version to choose
    // between create, migrate or plain open. The two strings after the delegate are the identity
    // hashes it checks against room_master_table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Every column is NOT NULL, including all call_meta_* fields, so a plain text message must
        // still supply values for the call columns. call_meta_duration_sec is the only INTEGER
        // column in this table.
        db.execSQL("CREATE TABLE IF NOT EXISTS `private_chat_messages` (`message_id` TEXT NOT NULL, `chat_id` TEXT NOT NULL, `sender_name` TEXT NOT NULL, `sender_user_id_display` TEXT NOT NULL, `sender_avatar_url` TEXT NOT NULL, `content` TEXT NOT NULL, `audio_url` TEXT NOT NULL, `image_url` TEXT NOT NULL, `type` TEXT NOT NULL, `sent_at` TEXT NOT NULL, `read_by_peer_at` TEXT NOT NULL, `call_meta_event` TEXT NOT NULL, `call_meta_status` TEXT NOT NULL, `call_meta_reason` TEXT NOT NULL, `call_meta_call_id` TEXT NOT NULL, `call_meta_call_type` TEXT NOT NULL, `call_meta_caller_user_id_display` TEXT NOT NULL, `call_meta_callee_user_id_display` TEXT NOT NULL, `call_meta_ended_by_user_id_display` TEXT NOT NULL, `call_meta_accepted_at` TEXT NOT NULL, `call_meta_ended_at` TEXT NOT NULL, `call_meta_duration_sec` INTEGER NOT NULL, PRIMARY KEY(`message_id`))");
        // Serves lookups of one chat's messages ordered by sent_at. Because sent_at is TEXT, that
        // ordering is string comparison, so timestamps only sort correctly if stored in a sortable
        // text form.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_private_chat_messages_chat_id_sent_at` ON `private_chat_messages` (`chat_id`, `sent_at`)");
        // message_id alone is already the primary key, so every (chat_id, message_id) pair is
        // unique anyway, and this index never rejects a row the key accepts.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_private_chat_messages_chat_id_message_id` ON `private_chat_messages` (`chat_id`, `message_id`)");
        // peer_id is the only column in either table without NOT NULL, so it is the only field
        // that can be stored as NULL. The chat_id primary key means one row per chat.
        db.execSQL("CREATE TABLE IF NOT EXISTS `private_chat_list` (`chat_id` TEXT NOT NULL, `name` TEXT NOT NULL, `image_url` TEXT NOT NULL, `created_at` TEXT NOT NULL, `updated_at` TEXT NOT NULL, `peer_id` INTEGER, `peer_username` TEXT NOT NULL, `peer_user_id_display` TEXT NOT NULL, `peer_avatar_url` TEXT NOT NULL, `last_message_sender_name` TEXT NOT NULL, `last_message_sender_user_id_display` TEXT NOT NULL, `last_message_sender_avatar_url` TEXT NOT NULL, `last_message_content` TEXT NOT NULL, `last_message_audio_url` TEXT NOT NULL, `last_message_image_url` TEXT NOT NULL, `last_message_type` TEXT NOT NULL, `last_message_sent_at` TEXT NOT NULL, `last_message_id` TEXT NOT NULL, `last_message_read_by_peer_at` TEXT NOT NULL, `is_unread` INTEGER NOT NULL, PRIMARY KEY(`chat_id`))");
        // These three single-column indices must also appear, with the same names and columns, in
        // onValidateSchema, or the next open fails validation.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_private_chat_list_updated_at` ON `private_chat_list` (`updated_at`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_private_chat_list_peer_user_id_display` ON `private_chat_list` (`peer_user_id_display`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_private_chat_list_last_message_sent_at` ON `private_chat_list` (`last_message_sent_at`)");
        // The master table records which schema built this file. The literal inserted here must
        // equal the identity hash passed to RoomOpenHelper below, or a later open rejects the
        // file.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b4d040675633e34cef42a0a022cb80c6')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Only the two app tables are dropped. room_master_table stays, and its single row is
        // overwritten by the INSERT OR REPLACE when createAllTables rebuilds the schema.
        db.execSQL("DROP TABLE IF EXISTS `private_chat_messages`");
        db.execSQL("DROP TABLE IF EXISTS `private_chat_list`");
        // mCallbacks is read into a local once, so the null check and the loop use the same list.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            // Tells registered callbacks that stored chats and messages were discarded rather than
            // migrated.
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        // Runs only when the file is newly created, after createAllTables, so callbacks can seed
        // rows into tables that already exist.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // mDatabase is set before the invalidation tracker is initialised and before user onOpen
        // callbacks run. Without this order, queries issued from those callbacks, or change
        // tracking, would lack an open connection.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Removes FTS sync triggers before migration steps run. No FTS tables are registered with
        // the tracker here.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      // Builds the expected TableInfo for each table, reads the actual one from the file with
      // TableInfo.read and compares them. Messages are checked first, so if both tables differ,
      // only the messages mismatch is reported. The message carries both descriptions to show what
      // differs.
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        final HashMap<String, TableInfo.Column> _columnsPrivateChatMessages = new HashMap<String, TableInfo.Column>(22);
        // The arguments after the type are NOT NULL (true) and primary-key position (1 for
        // message_id, 0 for every other column). The null is the absence of a declared default.
        _columnsPrivateChatMessages.put("message_id", new TableInfo.Column("message_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrivateChatMessages.put("chat_id", new TableInfo.Column("chat_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrivateChatMessages.put("sender_name", new TableInfo.Column("sender_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrivateChatMessages.put("sender_user_id_display", new TableInfo.Column("sender_user_id_display", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrivateChatMessages.put("sender_avatar_url", new TableInfo.Column("sender_avatar_url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrivateChatMessages.put("content", new TableInfo.Column("content", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrivateChatMessages.put("audio_url", new TableInfo.Column("audio_url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrivateChatMessages.put("image_url", new TableInfo.Column("image_url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrivateChatMessages.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrivateChatMessages.put("sent_at", new TableInfo.Column("sent_at", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrivateChatMessages.put("read_by_peer_at", new TableInfo.Column("read_by_peer_at", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrivateChatMessages.put("call_meta_event", new TableInfo.Column("call_meta_event", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrivateChatMessages.put("call_meta_status", new TableInfo.Column("call_meta_status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrivateChatMessages.put("call_meta_reason", new TableInfo.Column("call_meta_reason", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrivateChatMessages.put("call_meta_call_id", new TableInfo.Column("call_meta_call_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrivateChatMessages.put("call_meta_call_type", new TableInfo.Column("call_meta_call_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrivateChatMessages.put("call_meta_caller_user_id_display", new TableInfo.Column("call_meta_caller_user_id_display", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrivateChatMessages.put("call_meta_callee_user_id_display", new TableInfo.Column("call_meta_callee_user_id_display", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrivateChatMessages.put("call_meta_ended_by_user_id_display", new TableInfo.Column("call_meta_ended_by_user_id_display", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrivateChatMessages.put("call_meta_accepted_at", new TableInfo.Column("call_meta_accepted_at", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrivateChatMessages.put("call_meta_ended_at", new TableInfo.Column("call_meta_ended_at", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrivateChatMessages.put("call_meta_duration_sec", new TableInfo.Column("call_meta_duration_sec", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // An empty set: if any foreign key exists on the table on disk, the comparison fails.
        final HashSet<TableInfo.ForeignKey> _foreignKeysPrivateChatMessages = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPrivateChatMessages = new HashSet<TableInfo.Index>(2);
        // Index name, uniqueness, column order and sort order all take part in equality. For
        // example, a chat_id/sent_at index created with DESC would not match.
        _indicesPrivateChatMessages.add(new TableInfo.Index("index_private_chat_messages_chat_id_sent_at", false, Arrays.asList("chat_id", "sent_at"), Arrays.asList("ASC", "ASC")));
        _indicesPrivateChatMessages.add(new TableInfo.Index("index_private_chat_messages_chat_id_message_id", true, Arrays.asList("chat_id", "message_id"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoPrivateChatMessages = new TableInfo("private_chat_messages", _columnsPrivateChatMessages, _foreignKeysPrivateChatMessages, _indicesPrivateChatMessages);
        final TableInfo _existingPrivateChatMessages = TableInfo.read(db, "private_chat_messages");
        // Equality covers the table name, columns, foreign keys and indices, so an extra column on
        // disk also counts as a mismatch.
        if (!_infoPrivateChatMessages.equals(_existingPrivateChatMessages)) {
          return new RoomOpenHelper.ValidationResult(false, "private_chat_messages(com.alvetec.app.PrivateChatMessageEntity).\n"
                  + " Expected:\n" + _infoPrivateChatMessages + "\n"
                  + " Found:\n" + _existingPrivateChatMessages);
        }
        // The initial capacity 20 equals the number of columns put below.
        final HashMap<String, TableInfo.Column> _columnsPrivateChatList = new HashMap<String, TableInfo.Column>(20);
        _columnsPrivateChatList.put("chat_id", new TableInfo.Column("chat_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrivateChatList.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrivateChatList.put("image_url", new TableInfo.Column("image_url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrivateChatList.put("created_at", new TableInfo.Column("created_at", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrivateChatList.put("updated_at", new TableInfo.Column("updated_at", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // notNull is false here, matching the CREATE TABLE where peer_id alone lacks NOT NULL.
        // Adding NOT NULL to only one of the two places would break validation.
        _columnsPrivateChatList.put("peer_id", new TableInfo.Column("peer_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrivateChatList.put("peer_username", new TableInfo.Column("peer_username", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrivateChatList.put("peer_user_id_display", new TableInfo.Column("peer_user_id_display", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrivateChatList.put("peer_avatar_url", new TableInfo.Column("peer_avatar_url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrivateChatList.put("last_message_sender_name", new TableInfo.Column("last_message_sender_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrivateChatList.put("last_message_sender_user_id_display", new TableInfo.Column("last_message_sender_user_id_display", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrivateChatList.put("last_message_sender_avatar_url", new TableInfo.Column("last_message_sender_avatar_url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrivateChatList.put("last_message_content", new TableInfo.Column("last_message_content", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrivateChatList.put("last_message_audio_url", new TableInfo.Column("last_message_audio_url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrivateChatList.put("last_message_image_url", new TableInfo.Column("last_message_image_url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrivateChatList.put("last_message_type", new TableInfo.Column("last_message_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrivateChatList.put("last_message_sent_at", new TableInfo.Column("last_message_sent_at", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrivateChatList.put("last_message_id", new TableInfo.Column("last_message_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrivateChatList.put("last_message_read_by_peer_at", new TableInfo.Column("last_message_read_by_peer_at", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrivateChatList.put("is_unread", new TableInfo.Column("is_unread", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPrivateChatList = new HashSet<TableInfo.ForeignKey>(0);
        // Three entries, one per CREATE INDEX for private_chat_list in createAllTables.
        final HashSet<TableInfo.Index> _indicesPrivateChatList = new HashSet<TableInfo.Index>(3);
        _indicesPrivateChatList.add(new TableInfo.Index("index_private_chat_list_updated_at", false, Arrays.asList("updated_at"), Arrays.asList("ASC")));
        _indicesPrivateChatList.add(new TableInfo.Index("index_private_chat_list_peer_user_id_display", false, Arrays.asList("peer_user_id_display"), Arrays.asList("ASC")));
        _indicesPrivateChatList.add(new TableInfo.Index("index_private_chat_list_last_message_sent_at", false, Arrays.asList("last_message_sent_at"), Arrays.asList("ASC")));
        final TableInfo _infoPrivateChatList = new TableInfo("private_chat_list", _columnsPrivateChatList, _foreignKeysPrivateChatList, _indicesPrivateChatList);
        final TableInfo _existingPrivateChatList = TableInfo.read(db, "private_chat_list");
        if (!_infoPrivateChatList.equals(_existingPrivateChatList)) {
          return new RoomOpenHelper.ValidationResult(false, "private_chat_list(com.alvetec.app.PrivateChatListEntity).\n"
                  + " Expected:\n" + _infoPrivateChatList + "\n"
                  + " Found:\n" + _existingPrivateChatList);
        }
        // Reached only when both tables match, which lets the open continue.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "b4d040675633e34cef42a0a022cb80c6", "9af26a9f01cfc79f2ea9df5c3914f817");
    // The file name comes from config; the configured sqliteOpenHelperFactory picks the concrete
    // SQLite helper that runs the callback above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // There are no FTS shadow tables and no views, so both maps are empty and the tracker observes
    // just the two real tables.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "private_chat_messages","private_chat_list");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread unless the database was built to allow main-thread
    // queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes share one transaction, so either both tables are emptied or, if a delete
      // throws, neither change is committed.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `private_chat_messages`");
      _db.execSQL("DELETE FROM `private_chat_list`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs in finally even after a failed delete. A FULL WAL checkpoint writes pending log pages
      // into the main file so VACUUM can reclaim the freed space.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when an outer transaction is
      // still open. This happens, for example, when the method is called from within
      // runInTransaction.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the converter classes its implementation needs. Those lists come
    // from each DAO implementation.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(PrivateChatMessageDao.class, PrivateChatMessageDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PrivateChatListDao.class, PrivateChatListDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs are required, so the set is empty.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // Returns an empty list: no automatic migrations are defined for this schema.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public PrivateChatMessageDao privateChatMessageDao() {
    // Double-checked locking. The volatile read skips the lock once the DAO exists, and the second
    // null check inside the lock ensures two racing threads still create only one instance.
    if (_privateChatMessageDao != null) {
      return _privateChatMessageDao;
    } else {
      synchronized(this) {
        if(_privateChatMessageDao == null) {
          _privateChatMessageDao = new PrivateChatMessageDao_Impl(this);
        }
        return _privateChatMessageDao;
      }
    }
  }

  @Override
  public PrivateChatListDao privateChatListDao() {
    // Same pattern as privateChatMessageDao. Both lock on this, so creating one DAO briefly blocks
    // creation of the other, but never the fast path once both exist.
    if (_privateChatListDao != null) {
      return _privateChatListDao;
    } else {
      synchronized(this) {
        if(_privateChatListDao == null) {
          _privateChatListDao = new PrivateChatListDao_Impl(this);
        }
        return _privateChatListDao;
      }
    }
  }
}
