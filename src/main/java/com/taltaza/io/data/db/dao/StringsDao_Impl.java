/*
 * Keeps strings by key in string_from_api_table: insert writes or replaces one row, deleteAll
 * empties the table, and getStringByKey looks up one key. The two writes run synchronously inside
 * their own transactions and commit only if the statement returns. The lookup binds the key at
 * once and returns an RxJava Single that runs the query, with LIMIT 1, when subscribed.
 */
package com.taltaza.io.data.db.dao;

import android.database.Cursor;

import androidx.room.EmptyResultSetException;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.taltaza.io.data.db.models.StringFromApi;

import io.reactivex.Single;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * DAO implementation for the strings kept in string_from_api_table, one row per key.
 */
public final class StringsDao_Impl implements StringsDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<StringFromApi> __insertionAdapterOfStringFromApi;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public StringsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfStringFromApi = new EntityInsertionAdapter<StringFromApi>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE: a second string with a key already stored replaces the first.
        return "INSERT OR REPLACE INTO `string_from_api_table` (`string_key`,`string_value`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, StringFromApi value) {
        // Key and value are each bound as NULL when absent.
        if (value.getKey() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getKey());
        }
        if (value.getValue() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getValue());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM string_from_api_table";
        return _query;
      }
    };
  }

  @Override
  public void insert(final StringFromApi stringFromApi) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfStringFromApi.insert(stringFromApi);
      __db.setTransactionSuccessful();
    } finally {
      // If insert threw, the transaction ends without being marked successful and the row is not
      // written.
      __db.endTransaction();
    }
  }

  @Override
  public int deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // Number of rows removed; 0 when the table was already empty.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public Single<StringFromApi> getStringByKey(final String key) {
    final String _sql = "SELECT * FROM string_from_api_table WHERE string_key = ? LIMIT 1";
    // One bind slot, for the key.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null key is bound as NULL, and string_key = NULL is never true in SQL, so such a lookup
    // always ends in the error below.
    if (key == null) {
      _statement.bindNull(_argIndex);
    } else {
      // Bound now, before the Single exists, so every subscription looks up this same key.
      _statement.bindString(_argIndex, key);
    }
    return RxRoom.createSingle(new Callable<StringFromApi>() {
      @Override
      public StringFromApi call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "string_key");
          final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "string_value");
          final StringFromApi _result;
          // moveToFirst is false when no row matched, which leaves _result null.
          if(_cursor.moveToFirst()) {
            final String _tmpKey;
            if (_cursor.isNull(_cursorIndexOfKey)) {
              _tmpKey = null;
            } else {
              _tmpKey = _cursor.getString(_cursorIndexOfKey);
            }
            final String _tmpValue;
            if (_cursor.isNull(_cursorIndexOfValue)) {
              _tmpValue = null;
            } else {
              _tmpValue = _cursor.getString(_cursorIndexOfValue);
            }
            _result = new StringFromApi(_tmpKey,_tmpValue);
          } else {
            _result = null;
          }
          // A missing key ends the Single with an error instead of a value.
          if(_result == null) {
            // The message holds the SQL text with its placeholder, not the key that was looked up.
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Released only when the callable is garbage-collected, so the bound statement stays
        // usable for each subscription.
        _statement.release();
      }
    });
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
