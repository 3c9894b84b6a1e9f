/*
 * Room-backed implementation of PrivateChatListDao for the private_chat_list table. The
 * constructor prepares three reusable write paths: a replacing insert, an update keyed by chat_id
 * and a delete by chat_id. Each write method runs one of them inside an explicit transaction
 * through CoroutinesRoom.execute. Reads acquire a RoomSQLiteQuery, walk its cursor and turn each
 * row into a PrivateChatListEntity through the shared __entityFromCursor. The live list is a Flow
 * that Room re-queries whenever the table changes, while the suspend reads run once and release
 * their query straight away.
 */
package com.alvetec.app;

import android.database.Cursor;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import java.lang.Class;
import java.lang.Exception;
import java.lang.Object;
import java.lang.Override;
import java.lang.String;
import java.lang.StringBuilder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PrivateChatListDao_Impl implements PrivateChatListDao {
  // Database that every adapter and statement below is bound to; all reads and transactions go
  // through it.
  private final RoomDatabase __db;

  // Replacing insert shared by insertOrReplaceChat and insertOrReplaceChats. On a unique-key
  // conflict the old row is removed and the new one written.
  private final EntityInsertionAdapter<PrivateChatListEntity> __insertionAdapterOfPrivateChatListEntity;

  // Update adapter used by updateChatRow; it finds the target row by chat_id.
  private final EntityDeletionOrUpdateAdapter<PrivateChatListEntity> __updateAdapterOfPrivateChatListEntity;

  // Compiled delete reused across calls. deleteChat acquires it, binds the id and must hand it
  // back with release afterwards.
  private final SharedSQLiteStatement __preparedStmtOfDeleteChat;

  public PrivateChatListDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPrivateChatListEntity = new EntityInsertionAdapter<PrivateChatListEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Twenty columns and twenty placeholders. The index used by each bind call below must stay
        // aligned with this column order, so adding or moving a column means changing both.
        return "INSERT OR REPLACE INTO `private_chat_list` (`chat_id`,`name`,`image_url`,`created_at`,`updated_at`,`peer_id`,`peer_username`,`peer_user_id_display`,`peer_avatar_url`,`last_message_sender_name`,`last_message_sender_user_id_display`,`last_message_sender_avatar_url`,`last_message_content`,`last_message_audio_url`,`last_message_image_url`,`last_message_type`,`last_message_sent_at`,`last_message_id`,`last_message_read_by_peer_at`,`is_unread`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final PrivateChatListEntity entity) {
        // Every column except peer_id is bound with bindString, with no null branch.
        statement.bindString(1, entity.getChatId());
        statement.bindString(2, entity.getName());
        statement.bindString(3, entity.getImageUrl());
        statement.bindString(4, entity.getCreatedAt());
        statement.bindString(5, entity.getUpdatedAt());
        // peer_id is the one nullable column here: a null id is stored as SQL NULL, any other as
        // an integer.
        if (entity.getPeerId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getPeerId());
        }
        statement.bindString(7, entity.getPeerUsername());
        statement.bindString(8, entity.getPeerUserIdDisplay());
        statement.bindString(9, entity.getPeerAvatarUrl());
        statement.bindString(10, entity.getLastMessageSenderName());
        statement.bindString(11, entity.getLastMessageSenderUserIdDisplay());
        statement.bindString(12, entity.getLastMessageSenderAvatarUrl());
        statement.bindString(13, entity.getLastMessageContent());
        statement.bindString(14, entity.getLastMessageAudioUrl());
        statement.bindString(15, entity.getLastMessageImageUrl());
        statement.bindString(16, entity.getLastMessageType());
        statement.bindString(17, entity.getLastMessageSentAt());
        statement.bindString(18, entity.getLastMessageId());
        statement.bindString(19, entity.getLastMessageReadByPeerAt());
        // The flag is stored as 1 or 0, and __entityFromCursor reads any nonzero value back as
        // true.
        statement.bindLong(20, entity.isUnread() ? 1 : 0);
      }
    };
    this.__updateAdapterOfPrivateChatListEntity = new EntityDeletionOrUpdateAdapter<PrivateChatListEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR ABORT makes a constraint failure cancel this statement and throw. If no row has the
        // given chat_id, the update changes nothing and raises no error.
        return "UPDATE OR ABORT `private_chat_list` SET `chat_id` = ?,`name` = ?,`image_url` = ?,`created_at` = ?,`updated_at` = ?,`peer_id` = ?,`peer_username` = ?,`peer_user_id_display` = ?,`peer_avatar_url` = ?,`last_message_sender_name` = ?,`last_message_sender_user_id_display` = ?,`last_message_sender_avatar_url` = ?,`last_message_content` = ?,`last_message_audio_url` = ?,`last_message_image_url` = ?,`last_message_type` = ?,`last_message_sent_at` = ?,`last_message_id` = ?,`last_message_read_by_peer_at` = ?,`is_unread` = ? WHERE `chat_id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final PrivateChatListEntity entity) {
        statement.bindString(1, entity.getChatId());
        statement.bindString(2, entity.getName());
        statement.bindString(3, entity.getImageUrl());
        statement.bindString(4, entity.getCreatedAt());
        statement.bindString(5, entity.getUpdatedAt());
        if (entity.getPeerId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getPeerId());
        }
        statement.bindString(7, entity.getPeerUsername());
        statement.bindString(8, entity.getPeerUserIdDisplay());
        statement.bindString(9, entity.getPeerAvatarUrl());
        statement.bindString(10, entity.getLastMessageSenderName());
        statement.bindString(11, entity.getLastMessageSenderUserIdDisplay());
        statement.bindString(12, entity.getLastMessageSenderAvatarUrl());
        statement.bindString(13, entity.getLastMessageContent());
        statement.bindString(14, entity.getLastMessageAudioUrl());
        statement.bindString(15, entity.getLastMessageImageUrl());
        statement.bindString(16, entity.getLastMessageType());
        statement.bindString(17, entity.getLastMessageSentAt());
        statement.bindString(18, entity.getLastMessageId());
        statement.bindString(19, entity.getLastMessageReadByPeerAt());
        statement.bindLong(20, entity.isUnread() ? 1 : 0);
        // Placeholder 21 fills the WHERE clause with the same chat id as placeholder 1, so the key
        // column is rewritten with its own value.
        statement.bindString(21, entity.getChatId());
      }
    };
    // SharedSQLiteStatement compiles this text once and hands the same statement out again on
    // later acquire calls when it is not in use.
    this.__preparedStmtOfDeleteChat = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        return "DELETE FROM private_chat_list WHERE chat_id = ?";
      }
    };
  }

  // The true flag tells Room the callable opens a transaction, so Room runs it on its transaction
  // dispatcher. The coroutine resumes with Unit once the commit has finished.
  @Override
  public Object updateChatRow(final PrivateChatListEntity item, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // If handle throws, setTransactionSuccessful is skipped and endTransaction in the
          // finally block rolls the update back.
          __updateAdapterOfPrivateChatListEntity.handle(item);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // All items go through one transaction, so if any insert fails, none of them stay written. An
  // empty list commits without writing anything.
  @Override
  public Object insertOrReplaceChats(final List<PrivateChatListEntity> items, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfPrivateChatListEntity.insert(items);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Single-item form of insertOrReplaceChats, with the same replace and transaction handling.
  @Override
  public Object insertOrReplaceChat(final PrivateChatListEntity item, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfPrivateChatListEntity.insert(item);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Deleting an id that has no row removes nothing and does not fail.
  @Override
  public Object deleteChat(final String chatId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The statement is bound before the transaction opens. The outer finally hands it back to
        // __preparedStmtOfDeleteChat whether the delete commits or throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteChat.acquire();
        _stmt.bindString(1, chatId);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteChat.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<PrivateChatListEntity>> observeChatList() {
    final String _sql = "SELECT * FROM private_chat_list ORDER BY max(last_message_sent_at, updated_at) DESC, chat_id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);

    // Room watches private_chat_list and re-runs call after each change to that table, emitting a
    // fresh list. The false flag means the read is not wrapped in a transaction.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"private_chat_list"}, new Callable<List<PrivateChatListEntity>>() {
      @Override
      @NonNull
      public List<PrivateChatListEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // The list is sized to the row count up front; an empty table yields an empty list, not
          // null.
          final List<PrivateChatListEntity> _result = new ArrayList<PrivateChatListEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            _result.add(__entityFromCursor(_cursor));
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The same query object serves every emission, so it is released only when the callable is
        // finalized, not after each run.
        _statement.release();
      }
    });
  }

  // Runs the same query as observeChatList once. The cancellation signal lets Room abort the
  // running query if the calling coroutine is cancelled.
  @Override
  public Object getChatListOnce(final Continuation<? super List<PrivateChatListEntity>> $completion) {
    final String _sql = "SELECT * FROM private_chat_list ORDER BY max(last_message_sent_at, updated_at) DESC, chat_id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);

    final android.os.CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PrivateChatListEntity>>() {
      @Override
      @Nullable
      public List<PrivateChatListEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<PrivateChatListEntity> _result = new ArrayList<PrivateChatListEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            _result.add(__entityFromCursor(_cursor));
          }
          return _result;
        } finally {
          _cursor.close();
          // The query is used only once, so it is released right after the cursor closes.
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getChatRow(final String chatId, final Continuation<? super PrivateChatListEntity> $completion) {
    final String _sql = "SELECT * FROM private_chat_list WHERE chat_id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindString(1, chatId);
    final android.os.CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<PrivateChatListEntity>() {
      @Override
      @Nullable
      public PrivateChatListEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // LIMIT 1 together with moveToFirst gives the first matching row if there is one,
          // otherwise null.
          final PrivateChatListEntity _result = _cursor.moveToFirst() ? __entityFromCursor(_cursor) : null;
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Builds one entity from the cursor's current row, finding each column by name; a missing column
  // makes getColumnIndexOrThrow throw. The arguments follow the entity constructor's order and
  // must move with it.
  private PrivateChatListEntity __entityFromCursor(@NonNull final Cursor cursor) {
    // peer_id comes back as null when the column is NULL, otherwise through getInt. is_unread
    // becomes true for any nonzero value.
    return new PrivateChatListEntity(
        cursor.getString(cursor.getColumnIndexOrThrow("chat_id")),
        cursor.getString(cursor.getColumnIndexOrThrow("name")),
        cursor.getString(cursor.getColumnIndexOrThrow("image_url")),
        cursor.getString(cursor.getColumnIndexOrThrow("created_at")),
        cursor.getString(cursor.getColumnIndexOrThrow("updated_at")),
        cursor.isNull(cursor.getColumnIndexOrThrow("peer_id")) ? null : cursor.getInt(cursor.getColumnIndexOrThrow("peer_id")),
        cursor.getString(cursor.getColumnIndexOrThrow("peer_username")),
        cursor.getString(cursor.getColumnIndexOrThrow("peer_user_id_display")),
        cursor.getString(cursor.getColumnIndexOrThrow("peer_avatar_url")),
        cursor.getString(cursor.getColumnIndexOrThrow("last_message_sender_name")),
        cursor.getString(cursor.getColumnIndexOrThrow("last_message_sender_user_id_display")),
        cursor.getString(cursor.getColumnIndexOrThrow("last_message_sender_avatar_url")),
        cursor.getString(cursor.getColumnIndexOrThrow("last_message_content")),
        cursor.getString(cursor.getColumnIndexOrThrow("last_message_audio_url")),
        cursor.getString(cursor.getColumnIndexOrThrow("last_message_image_url")),
        cursor.getString(cursor.getColumnIndexOrThrow("last_message_type")),
        cursor.getString(cursor.getColumnIndexOrThrow("last_message_sent_at")),
        cursor.getString(cursor.getColumnIndexOrThrow("last_message_id")),
        cursor.getString(cursor.getColumnIndexOrThrow("last_message_read_by_peer_at")),
        cursor.getInt(cursor.getColumnIndexOrThrow("is_unread")) != 0);
  }

  // Returns an empty list because none of this table's columns needs a type converter.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
