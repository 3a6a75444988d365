/*
 * Implements the Room database over four tables: create_user_room_table, hr_form_category_table,
 * hr_form_question_table (each row tied to a category) and string_from_api_table. createOpenHelper
 * wraps a RoomOpenHelper delegate that creates, drops, opens and validates this schema at version
 * 7, then hands that callback to the configured SQLite helper factory. On open, the delegate
 * stores the connection, turns on foreign keys and starts the invalidation tracker that
 * createInvalidationTracker builds over the same four tables. The three DAO getters each build
 * their DAO lazily, once, around this database. clearAllTables empties every table in one
 * transaction and then compacts the file.
 */
package com.taltaza.io.data.db;

import android.os.Build;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.taltaza.io.data.db.dao.CreateUserDao;
import com.taltaza.io.data.db.dao.CreateUserDao_Impl;
import com.taltaza.io.data.db.dao.HrFormDao;
import com.taltaza.io.data.db.dao.HrFormDao_Impl;
import com.taltaza.io.data.db.dao.StringsDao;
import com.taltaza.io.data.db.dao.StringsDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Each DAO field is volatile so the unlocked first read in its getter sees an instance fully
   * built inside the lock; each stays null until its getter first runs.
   */
  private volatile CreateUserDao _createUserDao;
  private volatile HrFormDao _hrFormDao;
  private volatile StringsDao _stringsDao;

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless the builder allowed main-thread queries, since the deletes
    // and VACUUM below can block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // Chooses how the category/question foreign key is kept from failing while rows are removed:
    // checks are deferred to commit on API 21 and up, and switched off entirely below it.
    final boolean _supportsDeferForeignKeys = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    try {
      // SQLite ignores a change to foreign_keys inside a transaction, so on this path it must be
      // switched off before beginTransaction.
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
        // defer_foreign_keys lasts only for the current transaction, so it must be set after
        // beginTransaction; the check then runs at commit, when both linked tables are already
        // empty.
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      _db.execSQL("DELETE FROM `create_user_room_table`");
      // Question rows point at categories through category_id; they are removed before the
      // category rows, and the deferred or disabled check means only the final empty state is
      // validated.
      _db.execSQL("DELETE FROM `hr_form_question_table`");
      _db.execSQL("DELETE FROM `hr_form_category_table`");
      _db.execSQL("DELETE FROM `string_from_api_table`");
      // Without this call endTransaction rolls the deletes back and every table keeps its rows.
      super.setTransactionSuccessful();
    } finally {
      // Runs even when a DELETE throws, so the transaction is always ended; the exception still
      // propagates once the remaining steps below have run.
      super.endTransaction();
      if (!_supportsDeferForeignKeys) {
        // Restores enforcement on the pre-21 path only, since only that path switched it off; on
        // API 21 and up the deferral has already ended with the transaction.
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      // A full WAL checkpoint writes logged pages back into the main file before VACUUM rebuilds
      // it; the cursor is closed at once because only the side effect is wanted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        // VACUUM runs last and only when inTransaction() is false.
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no FTS shadow tables and no views, so both maps stay empty.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTablesMap = new HashMap<String, Set<String>>(0);
    // The tracker reports writes only for the tables named here, so a table added to
    // createAllTables must also be added to this list for observers to see its changes.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTablesMap, "create_user_room_table","hr_form_category_table","hr_form_question_table","string_from_api_table");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration configuration) {
    // 7 is the schema version the helper compares with the file's stored version to choose
    // creation, migration or a destructive rebuild; the two strings after the delegate are the
    // expected identity hash and a second hash the helper also accepts.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(7) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase _db) {
        // IF NOT EXISTS keeps creation repeatable. Each column's type, NOT NULL flag and key
        // position here must match its TableInfo entry in onValidateSchema, or the next open fails
        // validation.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `create_user_room_table` (`id` INTEGER NOT NULL, `invitationCode` TEXT NOT NULL, `email` TEXT NOT NULL, `password` TEXT NOT NULL, `firstName` TEXT NOT NULL, `lastName` TEXT NOT NULL, `imageUrl` TEXT NOT NULL, `firstDay` INTEGER NOT NULL, `selectedGroupIds` TEXT, `strongPassword` INTEGER NOT NULL, `shouldAskFirstDay` INTEGER NOT NULL, `isSingleInvite` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `hr_form_category_table` (`id` INTEGER NOT NULL, `title` TEXT NOT NULL, `description` TEXT NOT NULL, `startDescription` TEXT NOT NULL, `endDescription` TEXT NOT NULL, `sequence` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // Once onOpen enables foreign keys, category_id must hold an existing category id; NO
        // ACTION on update and delete leaves questions untouched, so a change that would orphan
        // them is rejected rather than cascaded.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `hr_form_question_table` (`question_id` INTEGER NOT NULL, `category_id` INTEGER NOT NULL, `answer_type` INTEGER, `is_group` INTEGER, `question` TEXT NOT NULL, `description` TEXT NOT NULL, `mandatory` INTEGER NOT NULL, `answer_options` TEXT, `multiple_answers_allowed` INTEGER, `explanation` TEXT, `imageUrl` TEXT, `sub_answer` TEXT, `sequence` INTEGER NOT NULL, `group_questions` TEXT, `text_answer` TEXT, `multiple_choice_answer` TEXT, `image_url` TEXT, `last_modified` INTEGER, `file_url` TEXT, `file_name` TEXT, `file_size` TEXT, `sub_question_id` INTEGER, `sub_category_id` INTEGER, `sub_answer_type` INTEGER, `sub_question` TEXT, `sub_description` TEXT, `sub_mandatory` INTEGER, `sub_answer_options` TEXT, `sub_multiple_answers_allowed` INTEGER, `sub_explanation` TEXT, `sub_imageUrl` TEXT, `sub_text_answer` TEXT, `sub_multiple_choice_answer` TEXT, `sub_image_url` TEXT, `sub_last_modified` INTEGER, `sub_file_url` TEXT, `sub_file_name` TEXT, `sub_file_size` TEXT, PRIMARY KEY(`question_id`), FOREIGN KEY(`category_id`) REFERENCES `hr_form_category_table`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `string_from_api_table` (`string_key` TEXT NOT NULL, `string_value` TEXT NOT NULL, PRIMARY KEY(`string_key`))");
        // room_master_table keeps a single row, id 42, holding the identity hash that
        // RoomOpenHelper checks on later opens.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The hash stored here is the same string as the first hash passed to RoomOpenHelper below, so the
        // two must change together.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '8b7e5a48330cfe858fff6ce7d148ffc5')");
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase _db) {
        // Used when the helper rebuilds the schema destructively: tables are dropped with their
        // data and createAllTables recreates them afterwards.
        _db.execSQL("DROP TABLE IF EXISTS `create_user_room_table`");
        _db.execSQL("DROP TABLE IF EXISTS `hr_form_category_table`");
        _db.execSQL("DROP TABLE IF EXISTS `hr_form_question_table`");
        _db.execSQL("DROP TABLE IF EXISTS `string_from_api_table`");
        // mCallbacks is null when the builder registered no callbacks; otherwise each is told, in
        // list order, that existing data was discarded.
        if (AppDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = AppDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            AppDatabase_Impl.this.mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(final SupportSQLiteDatabase _db) {
        // Runs after createAllTables on a new file, so registered callbacks can seed the empty
        // tables.
        if (AppDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = AppDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            AppDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase _db) {
        // The open connection is stored on the database before any other step so the tracker and
        // later queries can use it.
        AppDatabase_Impl.this.mDatabase = _db;
        // SQLite starts each connection with foreign key enforcement off, so it is switched on at
        // every open; without it category_id values go unchecked.
        _db.execSQL("PRAGMA foreign_keys = ON");
        // Prepares the invalidation tracker on this connection before the callbacks run.
        AppDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (AppDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = AppDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            AppDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPostMigrate(final SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPreMigrate(final SupportSQLiteDatabase _db) {
        // Clears any FTS sync triggers before migrations run so they cannot fire against tables a
        // migration is changing.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase _db) {
        // Builds the expected shape of each table, reads the real one with TableInfo.read and
        // returns a failure at the first table that differs, so later tables are not checked. In
        // each Column the third argument is NOT NULL and the fourth the 1-based primary key
        // position, 0 when outside the key: id is (true, 1), while selectedGroupIds is (false, 0),
        // matching its plain TEXT definition in createAllTables.
        final HashMap<String, TableInfo.Column> _columnsCreateUserRoomTable = new HashMap<String, TableInfo.Column>(12);
        _columnsCreateUserRoomTable.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsCreateUserRoomTable.put("invitationCode", new TableInfo.Column("invitationCode", "TEXT", true, 0, null, 1));
        _columnsCreateUserRoomTable.put("email", new TableInfo.Column("email", "TEXT", true, 0, null, 1));
        _columnsCreateUserRoomTable.put("password", new TableInfo.Column("password", "TEXT", true, 0, null, 1));
        _columnsCreateUserRoomTable.put("firstName", new TableInfo.Column("firstName", "TEXT", true, 0, null, 1));
        _columnsCreateUserRoomTable.put("lastName", new TableInfo.Column("lastName", "TEXT", true, 0, null, 1));
        _columnsCreateUserRoomTable.put("imageUrl", new TableInfo.Column("imageUrl", "TEXT", true, 0, null, 1));
        _columnsCreateUserRoomTable.put("firstDay", new TableInfo.Column("firstDay", "INTEGER", true, 0, null, 1));
        _columnsCreateUserRoomTable.put("selectedGroupIds", new TableInfo.Column("selectedGroupIds", "TEXT", false, 0, null, 1));
        _columnsCreateUserRoomTable.put("strongPassword", new TableInfo.Column("strongPassword", "INTEGER", true, 0, null, 1));
        _columnsCreateUserRoomTable.put("shouldAskFirstDay", new TableInfo.Column("shouldAskFirstDay", "INTEGER", true, 0, null, 1));
        _columnsCreateUserRoomTable.put("isSingleInvite", new TableInfo.Column("isSingleInvite", "INTEGER", true, 0, null, 1));
        // The empty set requires the stored table to have no foreign keys for the comparison to
        // pass.
        final HashSet<TableInfo.ForeignKey> _foreignKeysCreateUserRoomTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCreateUserRoomTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCreateUserRoomTable = new TableInfo("create_user_room_table", _columnsCreateUserRoomTable, _foreignKeysCreateUserRoomTable, _indicesCreateUserRoomTable);
        final TableInfo _existingCreateUserRoomTable = TableInfo.read(_db, "create_user_room_table");
        if (!_infoCreateUserRoomTable.equals(_existingCreateUserRoomTable)) {
          // The message names the table and its entity class and prints the expected and found
          // structures; RoomOpenHelper turns a false result into an exception, so the open fails.
          return new RoomOpenHelper.ValidationResult(false, "create_user_room_table(com.taltaza.io.data.db.models.create_account.CreateUser).\n"
                  + " Expected:\n" + _infoCreateUserRoomTable + "\n"
                  + " Found:\n" + _existingCreateUserRoomTable);
        }
        final HashMap<String, TableInfo.Column> _columnsHrFormCategoryTable = new HashMap<String, TableInfo.Column>(6);
        _columnsHrFormCategoryTable.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsHrFormCategoryTable.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, 1));
        _columnsHrFormCategoryTable.put("description", new TableInfo.Column("description", "TEXT", true, 0, null, 1));
        _columnsHrFormCategoryTable.put("startDescription", new TableInfo.Column("startDescription", "TEXT", true, 0, null, 1));
        _columnsHrFormCategoryTable.put("endDescription", new TableInfo.Column("endDescription", "TEXT", true, 0, null, 1));
        _columnsHrFormCategoryTable.put("sequence", new TableInfo.Column("sequence", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysHrFormCategoryTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesHrFormCategoryTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoHrFormCategoryTable = new TableInfo("hr_form_category_table", _columnsHrFormCategoryTable, _foreignKeysHrFormCategoryTable, _indicesHrFormCategoryTable);
        final TableInfo _existingHrFormCategoryTable = TableInfo.read(_db, "hr_form_category_table");
        if (!_infoHrFormCategoryTable.equals(_existingHrFormCategoryTable)) {
          return new RoomOpenHelper.ValidationResult(false, "hr_form_category_table(com.taltaza.io.data.db.models.hr_form.Category).\n"
                  + " Expected:\n" + _infoHrFormCategoryTable + "\n"
                  + " Found:\n" + _existingHrFormCategoryTable);
        }
        // The capacity 38 equals the number of columns added below; every sub_ column is nullable,
        // so a question row may carry no sub-question data at all.
        final HashMap<String, TableInfo.Column> _columnsHrFormQuestionTable = new HashMap<String, TableInfo.Column>(38);
        _columnsHrFormQuestionTable.put("question_id", new TableInfo.Column("question_id", "INTEGER", true, 1, null, 1));
        _columnsHrFormQuestionTable.put("category_id", new TableInfo.Column("category_id", "INTEGER", true, 0, null, 1));
        _columnsHrFormQuestionTable.put("answer_type", new TableInfo.Column("answer_type", "INTEGER", false, 0, null, 1));
        _columnsHrFormQuestionTable.put("is_group", new TableInfo.Column("is_group", "INTEGER", false, 0, null, 1));
        _columnsHrFormQuestionTable.put("question", new TableInfo.Column("question", "TEXT", true, 0, null, 1));
        _columnsHrFormQuestionTable.put("description", new TableInfo.Column("description", "TEXT", true, 0, null, 1));
        _columnsHrFormQuestionTable.put("mandatory", new TableInfo.Column("mandatory", "INTEGER", true, 0, null, 1));
        _columnsHrFormQuestionTable.put("answer_options", new TableInfo.Column("answer_options", "TEXT", false, 0, null, 1));
        _columnsHrFormQuestionTable.put("multiple_answers_allowed", new TableInfo.Column("multiple_answers_allowed", "INTEGER", false, 0, null, 1));
        _columnsHrFormQuestionTable.put("explanation", new TableInfo.Column("explanation", "TEXT", false, 0, null, 1));
        _columnsHrFormQuestionTable.put("imageUrl", new TableInfo.Column("imageUrl", "TEXT", false, 0, null, 1));
        _columnsHrFormQuestionTable.put("sub_answer", new TableInfo.Column("sub_answer", "TEXT", false, 0, null, 1));
        _columnsHrFormQuestionTable.put("sequence", new TableInfo.Column("sequence", "INTEGER", true, 0, null, 1));
        _columnsHrFormQuestionTable.put("group_questions", new TableInfo.Column("group_questions", "TEXT", false, 0, null, 1));
        _columnsHrFormQuestionTable.put("text_answer", new TableInfo.Column("text_answer", "TEXT", false, 0, null, 1));
        _columnsHrFormQuestionTable.put("multiple_choice_answer", new TableInfo.Column("multiple_choice_answer", "TEXT", false, 0, null, 1));
        _columnsHrFormQuestionTable.put("image_url", new TableInfo.Column("image_url", "TEXT", false, 0, null, 1));
        _columnsHrFormQuestionTable.put("last_modified", new TableInfo.Column("last_modified", "INTEGER", false, 0, null, 1));
        _columnsHrFormQuestionTable.put("file_url", new TableInfo.Column("file_url", "TEXT", false, 0, null, 1));
        _columnsHrFormQuestionTable.put("file_name", new TableInfo.Column("file_name", "TEXT", false, 0, null, 1));
        _columnsHrFormQuestionTable.put("file_size", new TableInfo.Column("file_size", "TEXT", false, 0, null, 1));
        _columnsHrFormQuestionTable.put("sub_question_id", new TableInfo.Column("sub_question_id", "INTEGER", false, 0, null, 1));
        _columnsHrFormQuestionTable.put("sub_category_id", new TableInfo.Column("sub_category_id", "INTEGER", false, 0, null, 1));
        _columnsHrFormQuestionTable.put("sub_answer_type", new TableInfo.Column("sub_answer_type", "INTEGER", false, 0, null, 1));
        _columnsHrFormQuestionTable.put("sub_question", new TableInfo.Column("sub_question", "TEXT", false, 0, null, 1));
        _columnsHrFormQuestionTable.put("sub_description", new TableInfo.Column("sub_description", "TEXT", false, 0, null, 1));
        _columnsHrFormQuestionTable.put("sub_mandatory", new TableInfo.Column("sub_mandatory", "INTEGER", false, 0, null, 1));
        _columnsHrFormQuestionTable.put("sub_answer_options", new TableInfo.Column("sub_answer_options", "TEXT", false, 0, null, 1));
        _columnsHrFormQuestionTable.put("sub_multiple_answers_allowed", new TableInfo.Column("sub_multiple_answers_allowed", "INTEGER", false, 0, null, 1));
        _columnsHrFormQuestionTable.put("sub_explanation", new TableInfo.Column("sub_explanation", "TEXT", false, 0, null, 1));
        _columnsHrFormQuestionTable.put("sub_imageUrl", new TableInfo.Column("sub_imageUrl", "TEXT", false, 0, null, 1));
        _columnsHrFormQuestionTable.put("sub_text_answer", new TableInfo.Column("sub_text_answer", "TEXT", false, 0, null, 1));
        _columnsHrFormQuestionTable.put("sub_multiple_choice_answer", new TableInfo.Column("sub_multiple_choice_answer", "TEXT", false, 0, null, 1));
        _columnsHrFormQuestionTable.put("sub_image_url", new TableInfo.Column("sub_image_url", "TEXT", false, 0, null, 1));
        _columnsHrFormQuestionTable.put("sub_last_modified", new TableInfo.Column("sub_last_modified", "INTEGER", false, 0, null, 1));
        _columnsHrFormQuestionTable.put("sub_file_url", new TableInfo.Column("sub_file_url", "TEXT", false, 0, null, 1));
        _columnsHrFormQuestionTable.put("sub_file_name", new TableInfo.Column("sub_file_name", "TEXT", false, 0, null, 1));
        _columnsHrFormQuestionTable.put("sub_file_size", new TableInfo.Column("sub_file_size", "TEXT", false, 0, null, 1));
        // The one expected foreign key mirrors the FOREIGN KEY clause in createAllTables,
        // category_id to hr_form_category_table.id with NO ACTION on update and delete; changing
        // either side alone breaks validation.
        final HashSet<TableInfo.ForeignKey> _foreignKeysHrFormQuestionTable = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysHrFormQuestionTable.add(new TableInfo.ForeignKey("hr_form_category_table", "NO ACTION", "NO ACTION", Arrays.asList("category_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesHrFormQuestionTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoHrFormQuestionTable = new TableInfo("hr_form_question_table", _columnsHrFormQuestionTable, _foreignKeysHrFormQuestionTable, _indicesHrFormQuestionTable);
        final TableInfo _existingHrFormQuestionTable = TableInfo.read(_db, "hr_form_question_table");
        if (!_infoHrFormQuestionTable.equals(_existingHrFormQuestionTable)) {
          return new RoomOpenHelper.ValidationResult(false, "hr_form_question_table(com.taltaza.io.data.db.models.hr_form.Question).\n"
                  + " Expected:\n" + _infoHrFormQuestionTable + "\n"
                  + " Found:\n" + _existingHrFormQuestionTable);
        }
        final HashMap<String, TableInfo.Column> _columnsStringFromApiTable = new HashMap<String, TableInfo.Column>(2);
        // string_key is the whole primary key, so each key holds exactly one value.
        _columnsStringFromApiTable.put("string_key", new TableInfo.Column("string_key", "TEXT", true, 1, null, 1));
        _columnsStringFromApiTable.put("string_value", new TableInfo.Column("string_value", "TEXT", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStringFromApiTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesStringFromApiTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoStringFromApiTable = new TableInfo("string_from_api_table", _columnsStringFromApiTable, _foreignKeysStringFromApiTable, _indicesStringFromApiTable);
        final TableInfo _existingStringFromApiTable = TableInfo.read(_db, "string_from_api_table");
        if (!_infoStringFromApiTable.equals(_existingStringFromApiTable)) {
          return new RoomOpenHelper.ValidationResult(false, "string_from_api_table(com.taltaza.io.data.db.models.StringFromApi).\n"
                  + " Expected:\n" + _infoStringFromApiTable + "\n"
                  + " Found:\n" + _existingStringFromApiTable);
        }
        // Reached only when all four tables matched their expected shape.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    },
    "8b7e5a48330cfe858fff6ce7d148ffc5", "2a390e1abee29aaa48f6f1dd0c0ffa90");
    // The file name comes from the Room configuration and the open callback is the RoomOpenHelper
    // above, so every create, upgrade and open passes through the delegate.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The helper is built by the factory carried in configuration.sqliteOpenHelperFactory, not by this class directly.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public CreateUserDao createUserRoomDao() {
    // Double-checked locking: the fast path reads the volatile field without a lock, and the
    // second test inside the lock keeps two racing threads from building two instances.
    if (_createUserDao != null) {
      return _createUserDao;
    } else {
      synchronized(this) {
        if(_createUserDao == null) {
          // The DAO is given this database and runs its queries through it.
          _createUserDao = new CreateUserDao_Impl(this);
        }
        return _createUserDao;
      }
    }
  }

  @Override
  public List<Migration> getAutoMigrations(
      final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // No auto-migrations are declared, so the spec map goes unread and an empty list is returned.
    return Arrays.asList();
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // Empty because with no auto-migrations no spec classes have to be supplied to the builder.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the converter classes its implementation needs, so Room can check
    // that the type converters registered on the builder cover them.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(CreateUserDao.class, CreateUserDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(HrFormDao.class, HrFormDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(StringsDao.class, StringsDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public HrFormDao hrFormDao() {
    // Same once-only lazy creation as createUserRoomDao, guarded by the same lock on this
    // database.
    if (_hrFormDao != null) {
      return _hrFormDao;
    } else {
      synchronized(this) {
        if(_hrFormDao == null) {
          _hrFormDao = new HrFormDao_Impl(this);
        }
        return _hrFormDao;
      }
    }
  }

  @Override
  public StringsDao stringsDao() {
    // Same once-only lazy creation as the other two DAO getters.
    if (_stringsDao != null) {
      return _stringsDao;
    } else {
      synchronized(this) {
        if(_stringsDao == null) {
          _stringsDao = new StringsDao_Impl(this);
        }
        return _stringsDao;
      }
    }
  }
}
