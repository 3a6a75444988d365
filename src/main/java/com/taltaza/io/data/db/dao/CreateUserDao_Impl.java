/*
 * Rows of create_user_room_table are inserted, listed and deleted here. The constructor prepares
 * an insert adapter, a delete-by-id adapter and a shared delete-all statement. Each write method
 * runs in its own transaction, marked successful only after the statement returns, so a thrown
 * exception leaves the table unchanged. getAllCreateUser returns an RxJava Single whose callable
 * runs the query when subscribed and maps every row back to a CreateUser, using the same
 * Converters instance that the insert uses.
 */
package com.taltaza.io.data.db.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.taltaza.io.data.db.Converters;
import com.taltaza.io.data.db.models.create_account.CreateUser;
import com.taltaza.io.models.GroupItem;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * DAO implementation for the account being created, kept in create_user_room_table. The first day
 * is stored as epoch milliseconds and the selected groups as JSON text.
 */
public final class CreateUserDao_Impl implements CreateUserDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<CreateUser> __insertionAdapterOfCreateUser;

  /**
   * Shared by writing and reading, so dateToTimestamp pairs with fromTimestamp and fromList pairs
   * with fromString.
   */
  private final Converters __converters = new Converters();

  /**
   * Only deletes: rows are matched by id alone, so the other fields of the passed CreateUser are
   * ignored.
   */
  private final EntityDeletionOrUpdateAdapter<CreateUser> __deletionAdapterOfCreateUser;

  /**
   * Compiled once and lent out by acquire and release, so repeated deleteAll calls reuse one
   * statement.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public CreateUserDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCreateUser = new EntityInsertionAdapter<CreateUser>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL, so SQLite assigns the next key.
        return "INSERT OR ABORT INTO `create_user_room_table` (`id`,`invitationCode`,`email`,`password`,`firstName`,`lastName`,`imageUrl`,`firstDay`,`selectedGroupIds`,`strongPassword`,`shouldAskFirstDay`,`isSingleInvite`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CreateUser value) {
        // Bind indexes 1 to 12 follow the column list in createQuery; adding a column means
        // updating both.
        stmt.bindLong(1, value.getId());
        // Each nullable text field gets its own check and is bound as NULL when absent.
        if (value.getInvitationCode() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getInvitationCode());
        }
        if (value.getEmail() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getEmail());
        }
        if (value.getPassword() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getPassword());
        }
        if (value.getFirstName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getFirstName());
        }
        if (value.getLastName() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getLastName());
        }
        if (value.getImageUrl() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getImageUrl());
        }
        final Long _tmp;
        // firstDay is stored as the Long from dateToTimestamp; a null result is bound as NULL.
        _tmp = __converters.dateToTimestamp(value.getFirstDay());
        if (_tmp == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, _tmp);
        }
        final String _tmp_1;
        // A null group list is stored as NULL; the converter only takes a list.
        if (value.getSelectedGroupIds() == null) {
          _tmp_1 = null;
        } else {
          _tmp_1 = __converters.fromList(value.getSelectedGroupIds());
        }
        if (_tmp_1 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, _tmp_1);
        }
        final int _tmp_2;
        // Booleans are stored as integers: strongPassword true binds 1, and false binds 0.
        _tmp_2 = value.getStrongPassword() ? 1 : 0;
        stmt.bindLong(10, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.getShouldAskFirstDay() ? 1 : 0;
        stmt.bindLong(11, _tmp_3);
        final int _tmp_4;
        _tmp_4 = value.isSingleInvite() ? 1 : 0;
        stmt.bindLong(12, _tmp_4);
      }
    };
    this.__deletionAdapterOfCreateUser = new EntityDeletionOrUpdateAdapter<CreateUser>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `create_user_room_table` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CreateUser value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM create_user_room_table";
        return _query;
      }
    };
  }

  @Override
  public long insert(final CreateUser createUser) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // insertAndReturnId gives the rowid of the new row; with OR ABORT a duplicate id throws
      // instead, and the finally block then rolls back.
      long _result = __insertionAdapterOfCreateUser.insertAndReturnId(createUser);
      // Reached only if the insert did not throw; without it, endTransaction would roll the insert
      // back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteCreateUser(final CreateUser createUser) {
    __db.assertNotSuspendingTransaction();
    int _total = 0;
    __db.beginTransaction();
    try {
      // handle returns the number of rows whose id matched, or 0 when none did.
      _total +=__deletionAdapterOfCreateUser.handle(createUser);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // Number of rows removed; an empty table gives 0.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      // Released after the transaction has ended, so the next call can acquire the same compiled
      // statement.
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public Single<List<CreateUser>> getAllCreateUser() {
    // No ORDER BY, so rows come in whatever order SQLite returns them.
    final String _sql = "SELECT * FROM create_user_room_table";
    // The query has no arguments, hence 0 bind slots.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createSingle(new Callable<List<CreateUser>>() {
      @Override
      public List<CreateUser> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are found by name, so SELECT * works whatever the table's column order; a
          // missing column throws.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfInvitationCode = CursorUtil.getColumnIndexOrThrow(_cursor, "invitationCode");
          final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
          final int _cursorIndexOfPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "password");
          final int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "firstName");
          final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastName");
          final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUrl");
          final int _cursorIndexOfFirstDay = CursorUtil.getColumnIndexOrThrow(_cursor, "firstDay");
          final int _cursorIndexOfSelectedGroupIds = CursorUtil.getColumnIndexOrThrow(_cursor, "selectedGroupIds");
          final int _cursorIndexOfStrongPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "strongPassword");
          final int _cursorIndexOfShouldAskFirstDay = CursorUtil.getColumnIndexOrThrow(_cursor, "shouldAskFirstDay");
          final int _cursorIndexOfIsSingleInvite = CursorUtil.getColumnIndexOrThrow(_cursor, "isSingleInvite");
          // An empty table yields an empty list, not an error, unlike getStringByKey in
          // StringsDao_Impl.
          final List<CreateUser> _result = new ArrayList<CreateUser>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final CreateUser _item;
            final long _tmpId;
            // id is read as a plain long with no NULL check, matching the primitive id bound on
            // insert.
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpInvitationCode;
            if (_cursor.isNull(_cursorIndexOfInvitationCode)) {
              _tmpInvitationCode = null;
            } else {
              _tmpInvitationCode = _cursor.getString(_cursorIndexOfInvitationCode);
            }
            final String _tmpEmail;
            if (_cursor.isNull(_cursorIndexOfEmail)) {
              _tmpEmail = null;
            } else {
              _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
            }
            final String _tmpPassword;
            if (_cursor.isNull(_cursorIndexOfPassword)) {
              _tmpPassword = null;
            } else {
              _tmpPassword = _cursor.getString(_cursorIndexOfPassword);
            }
            final String _tmpFirstName;
            if (_cursor.isNull(_cursorIndexOfFirstName)) {
              _tmpFirstName = null;
            } else {
              _tmpFirstName = _cursor.getString(_cursorIndexOfFirstName);
            }
            final String _tmpLastName;
            if (_cursor.isNull(_cursorIndexOfLastName)) {
              _tmpLastName = null;
            } else {
              _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
            }
            final String _tmpImageUrl;
            if (_cursor.isNull(_cursorIndexOfImageUrl)) {
              _tmpImageUrl = null;
            } else {
              _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
            }
            final Date _tmpFirstDay;
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfFirstDay)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfFirstDay);
            }
            // Unlike the group list, the date converter is called even for NULL, with a null Long.
            _tmpFirstDay = __converters.fromTimestamp(_tmp);
            final List<GroupItem> _tmpSelectedGroupIds;
            if (_cursor.isNull(_cursorIndexOfSelectedGroupIds)) {
              _tmpSelectedGroupIds = null;
            } else {
              // NULL stays a null list; any other text is parsed by fromString into GroupItem
              // entries.
              _tmpSelectedGroupIds = __converters.fromString(_cursor.getString(_cursorIndexOfSelectedGroupIds));
            }
            final boolean _tmpStrongPassword;
            // Any non-zero integer reads as true, so 1 and, say, 2 both give true.
            _tmpStrongPassword = _cursor.getInt(_cursorIndexOfStrongPassword) != 0;
            final boolean _tmpShouldAskFirstDay;
            _tmpShouldAskFirstDay = _cursor.getInt(_cursorIndexOfShouldAskFirstDay) != 0;
            final boolean _tmpIsSingleInvite;
            _tmpIsSingleInvite = _cursor.getInt(_cursorIndexOfIsSingleInvite) != 0;
            // Arguments follow the CreateUser constructor, in the same order as the insert's
            // columns.
            _item = new CreateUser(_tmpId,_tmpInvitationCode,_tmpEmail,_tmpPassword,_tmpFirstName,_tmpLastName,_tmpImageUrl,_tmpFirstDay,_tmpSelectedGroupIds,_tmpStrongPassword,_tmpShouldAskFirstDay,_tmpIsSingleInvite);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closed in finally so a failing column read does not leave the cursor open.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The statement is released only when the callable is garbage-collected, so every
        // subscription of the Single can run it again.
        _statement.release();
      }
    });
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
