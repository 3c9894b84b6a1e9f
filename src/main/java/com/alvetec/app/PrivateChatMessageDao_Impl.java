/*
 * Room-backed implementation of PrivateChatMessageDao for the private_chat_messages table. Writes
 * use a replacing insert adapter, two reusable delete statements and a read-receipt update. That
 * update is compiled fresh on each call because its IN list varies in length. Each write runs
 * inside an explicit transaction through CoroutinesRoom.execute. Reads sort by datetime(sent_at)
 * with message_id as tie-breaker and map rows through the shared __entityFromCursor.
 * observeMessages is a Flow re-queried whenever the table changes, while the suspend reads run
 * once, can be cancelled and release their query when done.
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
public final class PrivateChatMessageDao_Impl implements PrivateChatMessageDao {
  // Database that the insert adapter and both delete statements are bound to.
  private final RoomDatabase __db;

  // Replacing insert used by both insertOrReplace overloads; a message whose key already exists is
  // overwritten.
  private final EntityInsertionAdapter<PrivateChatMessageEntity> __insertionAdapterOfPrivateChatMessageEntity;

  // Reusable delete of every message that belongs to one chat.
  private final SharedSQLiteStatement __preparedStmtOfDeleteMessagesForChat;

  // Reusable delete of a single message by its id.
  private final SharedSQLiteStatement __preparedStmtOfDeleteMessage;

  public PrivateChatMessageDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPrivateChatMessageEntity = new EntityInsertionAdapter<PrivateChatMessageEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Twenty-two columns and twenty-two placeholders. Each bind index below must match its
        // column's position in this list.
        return "INSERT OR REPLACE INTO `private_chat_messages` (`message_id`,`chat_id`,`sender_name`,`sender_user_id_display`,`sender_avatar_url`,`content`,`audio_url`,`image_url`,`type`,`sent_at`,`read_by_peer_at`,`call_meta_event`,`call_meta_status`,`call_meta_reason`,`call_meta_call_id`,`call_meta_call_type`,`call_meta_caller_user_id_display`,`call_meta_callee_user_id_display`,`call_meta_ended_by_user_id_display`,`call_meta_accepted_at`,`call_meta_ended_at`,`call_meta_duration_sec`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final PrivateChatMessageEntity entity) {
        // All text columns are bound with bindString; no column in this adapter has a null branch.
        statement.bindString(1, entity.getMessageId());
        statement.bindString(2, entity.getChatId());
        statement.bindString(3, entity.getSenderName());
        statement.bindString(4, entity.getSenderUserIdDisplay());
        statement.bindString(5, entity.getSenderAvatarUrl());
        statement.bindString(6, entity.getContent());
        statement.bindString(7, entity.getAudioUrl());
        statement.bindString(8, entity.getImageUrl());
        statement.bindString(9, entity.getType());
        statement.bindString(10, entity.getSentAt());
        statement.bindString(11, entity.getReadByPeerAt());
        statement.bindString(12, entity.getCallMetaEvent());
        statement.bindString(13, entity.getCallMetaStatus());
        statement.bindString(14, entity.getCallMetaReason());
        statement.bindString(15, entity.getCallMetaCallId());
        statement.bindString(16, entity.getCallMetaCallType());
        statement.bindString(17, entity.getCallMetaCallerUserIdDisplay());
        statement.bindString(18, entity.getCallMetaCalleeUserIdDisplay());
        statement.bindString(19, entity.getCallMetaEndedByUserIdDisplay());
        statement.bindString(20, entity.getCallMetaAcceptedAt());
        statement.bindString(21, entity.getCallMetaEndedAt());
        // The call duration is the only column bound as an integer.
        statement.bindLong(22, entity.getCallMetaDurationSec());
      }
    };
    // Removes a chat's whole stored history; used by deleteMessagesForChat.
    this.__preparedStmtOfDeleteMessagesForChat = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        return "DELETE FROM private_chat_messages WHERE chat_id = ?";
      }
    };
    // Matches on message_id alone, whatever chat the message belongs to.
    this.__preparedStmtOfDeleteMessage = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        return "DELETE FROM private_chat_messages WHERE message_id = ?";
      }
    };
  }

  // Inserts the whole list in one transaction, so one failing row rolls back the entire batch.
  @Override
  public Object insertOrReplace(final List<PrivateChatMessageEntity> messages, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfPrivateChatMessageEntity.insert(messages);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Single-message overload with the same replace and transaction behaviour.
  @Override
  public Object insertOrReplace(final PrivateChatMessageEntity message, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfPrivateChatMessageEntity.insert(message);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // The shared statement is acquired and bound before the transaction and released in the outer
  // finally, even if the delete throws. A chat with no messages simply deletes nothing.
  @Override
  public Object deleteMessagesForChat(final String chatId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteMessagesForChat.acquire();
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
          __preparedStmtOfDeleteMessagesForChat.release(_stmt);
        }
      }
    }, $completion);
  }

  // An unknown messageId changes nothing and does not fail.
  @Override
  public Object deleteMessage(final String messageId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteMessage.acquire();
        _stmt.bindString(1, messageId);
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
          __preparedStmtOfDeleteMessage.release(_stmt);
        }
      }
    }, $completion);
  }

  // Sets read_by_peer_at on the listed messages, but only on those whose chat_id also equals
  // chatId.
  @Override
  public Object markMessagesReadByPeer(final String chatId, final List<String> messageIds, final String readAt, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The SQL is built per call because the IN list needs one placeholder per id. For example,
        // three ids give IN (?,?,?), with readAt bound at index 1, chatId at 2 and the ids at 3 to
        // 5.
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("UPDATE private_chat_messages SET read_by_peer_at = ? WHERE chat_id = ? AND message_id IN (");
        // An empty messageIds list produces IN (), which SQLite treats as matching nothing, so the
        // update becomes a no-op.
        StringUtil.appendPlaceholders(_stringBuilder, messageIds.size());
        _stringBuilder.append(")");
        // Compiled on each call rather than shared, since the SQL text changes with the list
        // length.
        final SupportSQLiteStatement _stmt = __db.compileStatement(_stringBuilder.toString());
        _stmt.bindString(1, readAt);
        _stmt.bindString(2, chatId);
        int _argIndex = 3;
        for (String _item : messageIds) {
          _stmt.bindString(_argIndex, _item);
          _argIndex++;
        }
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Returns the newest limit messages of a chat, ordered oldest first. With sent_at values t1 < t2
  // < t3 and a limit of 2, the inner query picks t3 and t2, and the outer sort yields t2 then t3.
  @Override
  public Flow<List<PrivateChatMessageEntity>> observeMessages(final String chatId, final int limit) {
    // datetime() turns sent_at into a YYYY-MM-DD HH:MM:SS string before comparing, so sub-second
    // differences collapse and message_id then decides the order.
    final String _sql = "SELECT * FROM (SELECT * FROM private_chat_messages WHERE chat_id = ? ORDER BY datetime(sent_at) DESC, message_id DESC LIMIT ?) ORDER BY datetime(sent_at) ASC, message_id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindString(1, chatId);
    // A negative limit removes the cap in SQLite, so the query returns the whole chat.
    _statement.bindLong(2, limit);
    // Room invalidates per table, so a write to any chat's messages re-runs this query and emits a
    // new list.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"private_chat_messages"}, new Callable<List<PrivateChatMessageEntity>>() {
      @Override
      @NonNull
      public List<PrivateChatMessageEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<PrivateChatMessageEntity> _result = new ArrayList<PrivateChatMessageEntity>(_cursor.getCount());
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
        // The query is reused across emissions and released only when the callable is finalized.
        _statement.release();
      }
    });
  }

  // Covers the same window as observeMessages but comes back newest first, because no outer
  // re-sort is applied; read once.
  @Override
  public Object getRecentMessages(final String chatId, final int limit, final Continuation<? super List<PrivateChatMessageEntity>> $completion) {
    final String _sql = "SELECT * FROM private_chat_messages WHERE chat_id = ? ORDER BY datetime(sent_at) DESC, message_id DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindString(1, chatId);
    _statement.bindLong(2, limit);
    final android.os.CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PrivateChatMessageEntity>>() {
      @Override
      @Nullable
      public List<PrivateChatMessageEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<PrivateChatMessageEntity> _result = new ArrayList<PrivateChatMessageEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            _result.add(__entityFromCursor(_cursor));
          }
          return _result;
        } finally {
          _cursor.close();
          // This is a one-shot query, so it is released as soon as the cursor is closed.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns the earliest message by sent_at, with message_id breaking ties, or null when the chat
  // has no stored rows.
  @Override
  public Object getOldestLoadedMessage(final String chatId, final Continuation<? super PrivateChatMessageEntity> $completion) {
    final String _sql = "SELECT * FROM private_chat_messages WHERE chat_id = ? ORDER BY datetime(sent_at) ASC, message_id ASC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindString(1, chatId);
    final android.os.CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<PrivateChatMessageEntity>() {
      @Override
      @Nullable
      public PrivateChatMessageEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final PrivateChatMessageEntity _result = _cursor.moveToFirst() ? __entityFromCursor(_cursor) : null;
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Mirror of getOldestLoadedMessage with descending order, giving the newest stored message or
  // null.
  @Override
  public Object getLatestLoadedMessage(final String chatId, final Continuation<? super PrivateChatMessageEntity> $completion) {
    final String _sql = "SELECT * FROM private_chat_messages WHERE chat_id = ? ORDER BY datetime(sent_at) DESC, message_id DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindString(1, chatId);
    final android.os.CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<PrivateChatMessageEntity>() {
      @Override
      @Nullable
      public PrivateChatMessageEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final PrivateChatMessageEntity _result = _cursor.moveToFirst() ? __entityFromCursor(_cursor) : null;
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Maps the cursor's current row into an entity, looking up each column by name. The arguments
  // must stay in the entity constructor's order.
  private PrivateChatMessageEntity __entityFromCursor(@NonNull final Cursor cursor) {
    return new PrivateChatMessageEntity(
        cursor.getString(cursor.getColumnIndexOrThrow("message_id")),
        cursor.getString(cursor.getColumnIndexOrThrow("chat_id")),
        cursor.getString(cursor.getColumnIndexOrThrow("sender_name")),
        cursor.getString(cursor.getColumnIndexOrThrow("sender_user_id_display")),
        cursor.getString(cursor.getColumnIndexOrThrow("sender_avatar_url")),
        cursor.getString(cursor.getColumnIndexOrThrow("content")),
        cursor.getString(cursor.getColumnIndexOrThrow("audio_url")),
        cursor.getString(cursor.getColumnIndexOrThrow("image_url")),
        cursor.getString(cursor.getColumnIndexOrThrow("type")),
        cursor.getString(cursor.getColumnIndexOrThrow("sent_at")),
        cursor.getString(cursor.getColumnIndexOrThrow("read_by_peer_at")),
        cursor.getString(cursor.getColumnIndexOrThrow("call_meta_event")),
        cursor.getString(cursor.getColumnIndexOrThrow("call_meta_status")),
        cursor.getString(cursor.getColumnIndexOrThrow("call_meta_reason")),
        cursor.getString(cursor.getColumnIndexOrThrow("call_meta_call_id")),
        cursor.getString(cursor.getColumnIndexOrThrow("call_meta_call_type")),
        cursor.getString(cursor.getColumnIndexOrThrow("call_meta_caller_user_id_display")),
        cursor.getString(cursor.getColumnIndexOrThrow("call_meta_callee_user_id_display")),
        cursor.getString(cursor.getColumnIndexOrThrow("call_meta_ended_by_user_id_display")),
        cursor.getString(cursor.getColumnIndexOrThrow("call_meta_accepted_at")),
        cursor.getString(cursor.getColumnIndexOrThrow("call_meta_ended_at")),
        cursor.getInt(cursor.getColumnIndexOrThrow("call_meta_duration_sec")));
  }

  // Returns an empty list because none of this table's columns needs a type converter.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
