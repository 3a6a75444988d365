package com.taltaza.io.data.db;

import android.os.Build;

import androidx.room.m_2;
import androidx.room.r0_2;
import androidx.room.v_2;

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

import t0.g_2;
import t0.h_2;

/**
 * Room database with four tables, one foreign key from questions to categories, and lazily created
 * DAOs.
 */
public final class AppDatabase_Impl extends AppDatabase {
  private volatile CreateUserDao _createUserDao;
  private volatile HrFormDao _hrFormDao;
  private volatile StringsDao _stringsDao;

  @Override
  public void clearAllTables() {
    // Bulk deletes and VACUUM can be slow, so calling this on the main thread is rejected up
    // front.
    super.assertNotMainThread();
    final g_2 _db = super.getOpenHelper().getWritableDatabase();
    // On LOLLIPOP and later, foreign key checks are postponed until commit instead of being
    // switched off.
    final boolean _supportsDeferForeignKeys = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    try {
      if (!_supportsDeferForeignKeys) {
        _db.j("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
        // With checks deferred, rows that break the foreign key only fail the commit, not each
        // DELETE along the way.
        _db.j("PRAGMA defer_foreign_keys = TRUE");
      }
      _db.j("DELETE FROM `create_user_room_table`");
      // Questions are deleted before categories, so once the transaction ends no question points
      // at a missing category.
      _db.j("DELETE FROM `hr_form_question_table`");
      _db.j("DELETE FROM `hr_form_category_table`");
      _db.j("DELETE FROM `string_from_api_table`");
      super.setTransactionSuccessful();
    } finally {
      // The finally block closes the transaction and restores foreign key enforcement even when a
      // DELETE throws.
      super.endTransaction();
      if (!_supportsDeferForeignKeys) {
        _db.j("PRAGMA foreign_keys = TRUE");
      }
      // Closing the returned cursor here leaves no open result behind after the checkpoint.
      _db.H("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.V()) {
        // VACUUM runs last and only when V() is false.
        _db.j("VACUUM");
      }
    }
  }

  @Override
  protected v_2 createInvalidationTracker() {
    // No shadow tables and no views, so only the four base tables listed below are watched for
    // changes.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTablesMap = new HashMap<String, Set<String>>(0);
    return new v_2(this, _shadowTablesMap, _viewTablesMap, "create_user_room_table","hr_form_category_table","hr_form_question_table","string_from_api_table");
  }

  @Override
  protected h_2 createOpenHelper(final m_2 configuration) {
    // Schema version is 7. The tables created here must match onValidateSchema, or validation
    // fails on open.
    final r0_2 _openCallback = new r0_2(configuration, new r0_2.a_2(7) {
      @Override
      public void createAllTables(final g_2 _db) {
        _db.j("CREATE TABLE IF NOT EXISTS `create_user_room_table` (`id` INTEGER NOT NULL, `invitationCode` TEXT NOT NULL, `email` TEXT NOT NULL, `password` TEXT NOT NULL, `firstName` TEXT NOT NULL, `lastName` TEXT NOT NULL, `imageUrl` TEXT NOT NULL, `firstDay` INTEGER NOT NULL, `selectedGroupIds` TEXT, `strongPassword` INTEGER NOT NULL, `shouldAskFirstDay` INTEGER NOT NULL, `isSingleInvite` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.j("CREATE TABLE IF NOT EXISTS `hr_form_category_table` (`id` INTEGER NOT NULL, `title` TEXT NOT NULL, `description` TEXT NOT NULL, `startDescription` TEXT NOT NULL, `endDescription` TEXT NOT NULL, `sequence` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // category_id is NOT NULL with a NO ACTION key. While enforcement is on, each question
        // needs an existing category row.
        _db.j("CREATE TABLE IF NOT EXISTS `hr_form_question_table` (`question_id` INTEGER NOT NULL, `category_id` INTEGER NOT NULL, `answer_type` INTEGER, `is_group` INTEGER, `question` TEXT NOT NULL, `description` TEXT NOT NULL, `mandatory` INTEGER NOT NULL, `answer_options` TEXT, `multiple_answers_allowed` INTEGER, `explanation` TEXT, `imageUrl` TEXT, `sub_answer` TEXT, `sequence` INTEGER NOT NULL, `group_questions` TEXT, `text_answer` TEXT, `multiple_choice_answer` TEXT, `image_url` TEXT, `last_modified` INTEGER, `file_url` TEXT, `file_name` TEXT, `file_size` TEXT, `sub_question_id` INTEGER, `sub_category_id` INTEGER, `sub_answer_type` INTEGER, `sub_question` TEXT, `sub_description` TEXT, `sub_mandatory` INTEGER, `sub_answer_options` TEXT, `sub_multiple_answers_allowed` INTEGER, `sub_explanation` TEXT, `sub_imageUrl` TEXT, `sub_text_answer` TEXT, `sub_multiple_choice_answer` TEXT, `sub_image_url` TEXT, `sub_last_modified` INTEGER, `sub_file_url` TEXT, `sub_file_name` TEXT, `sub_file_size` TEXT, PRIMARY KEY(`question_id`), FOREIGN KEY(`category_id`) REFERENCES `hr_form_category_table`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
        _db.j("CREATE TABLE IF NOT EXISTS `string_from_api_table` (`string_key` TEXT NOT NULL, `string_value` TEXT NOT NULL, PRIMARY KEY(`string_key`))");
        _db.j("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The hash stored here is the same string as the first hash passed to r0_2 below, so the
        // two must change together.
        _db.j("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '8b7e5a48330cfe858fff6ce7d148ffc5')");
      }

      @Override
      public void dropAllTables(final g_2 _db) {
        // Tables are dropped with IF EXISTS, so a partly created schema does not stop the drop.
        // Registered callbacks run only after all four are gone.
        _db.j("DROP TABLE IF EXISTS `create_user_room_table`");
        _db.j("DROP TABLE IF EXISTS `hr_form_category_table`");
        _db.j("DROP TABLE IF EXISTS `hr_form_question_table`");
        _db.j("DROP TABLE IF EXISTS `string_from_api_table`");
        if (AppDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = AppDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            AppDatabase_Impl.this.mCallbacks.get(_i).b(_db);
          }
        }
      }

      @Override
      protected void onCreate(final g_2 _db) {
        // Callbacks run only when mCallbacks is set. A null list is skipped, not treated as an
        // error.
        if (AppDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = AppDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            AppDatabase_Impl.this.mCallbacks.get(_i).a(_db);
          }
        }
      }

      @Override
      public void onOpen(final g_2 _db) {
        // mDatabase is set before anything else runs on the new connection, so callbacks below see
        // it.
        AppDatabase_Impl.this.mDatabase = _db;
        // SQLite leaves foreign keys off per connection, so each open must turn them on for the
        // question-to-category key to be enforced.
        _db.j("PRAGMA foreign_keys = ON");
        // Invalidation tracking is set up after foreign keys are on and before user callbacks,
        // which may already query.
        AppDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (AppDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = AppDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            AppDatabase_Impl.this.mCallbacks.get(_i).c(_db);
          }
        }
      }

      @Override
      public void onPostMigrate(final g_2 _db) {
      }

      @Override
      public void onPreMigrate(final g_2 _db) {
        r0.c_2.a(_db);
      }

      @Override
      protected r0_2.b_2 onValidateSchema(final g_2 _db) {
        // Map capacity 12 equals the column count in the CREATE statement. The boolean mirrors NOT
        // NULL, and only id carries 1 in the key position.
        final HashMap<String, r0.g_2.a_2> _columnsCreateUserRoomTable = new HashMap<String, r0.g_2.a_2>(12);
        _columnsCreateUserRoomTable.put("id", new r0.g_2.a_2("id", "INTEGER", true, 1, null, 1));
        _columnsCreateUserRoomTable.put("invitationCode", new r0.g_2.a_2("invitationCode", "TEXT", true, 0, null, 1));
        _columnsCreateUserRoomTable.put("email", new r0.g_2.a_2("email", "TEXT", true, 0, null, 1));
        _columnsCreateUserRoomTable.put("password", new r0.g_2.a_2("password", "TEXT", true, 0, null, 1));
        _columnsCreateUserRoomTable.put("firstName", new r0.g_2.a_2("firstName", "TEXT", true, 0, null, 1));
        _columnsCreateUserRoomTable.put("lastName", new r0.g_2.a_2("lastName", "TEXT", true, 0, null, 1));
        _columnsCreateUserRoomTable.put("imageUrl", new r0.g_2.a_2("imageUrl", "TEXT", true, 0, null, 1));
        _columnsCreateUserRoomTable.put("firstDay", new r0.g_2.a_2("firstDay", "INTEGER", true, 0, null, 1));
        _columnsCreateUserRoomTable.put("selectedGroupIds", new r0.g_2.a_2("selectedGroupIds", "TEXT", false, 0, null, 1));
        _columnsCreateUserRoomTable.put("strongPassword", new r0.g_2.a_2("strongPassword", "INTEGER", true, 0, null, 1));
        _columnsCreateUserRoomTable.put("shouldAskFirstDay", new r0.g_2.a_2("shouldAskFirstDay", "INTEGER", true, 0, null, 1));
        _columnsCreateUserRoomTable.put("isSingleInvite", new r0.g_2.a_2("isSingleInvite", "INTEGER", true, 0, null, 1));
        final HashSet<r0.g_2.b_2> _foreignKeysCreateUserRoomTable = new HashSet<r0.g_2.b_2>(0);
        final HashSet<r0.g_2.d_2> _indicesCreateUserRoomTable = new HashSet<r0.g_2.d_2>(0);
        final r0.g_2 _infoCreateUserRoomTable = new r0.g_2("create_user_room_table", _columnsCreateUserRoomTable, _foreignKeysCreateUserRoomTable, _indicesCreateUserRoomTable);
        final r0.g_2 _existingCreateUserRoomTable = r0.g_2.a(_db, "create_user_room_table");
        // Tables are checked in a fixed order and the first mismatch returns at once. The message
        // shows expected and found layouts for that table only.
        if (!_infoCreateUserRoomTable.equals(_existingCreateUserRoomTable)) {
          return new r0_2.b_2(false, "create_user_room_table(com.taltaza.io.data.db.models.create_account.CreateUser).\n"
                  + " Expected:\n" + _infoCreateUserRoomTable + "\n"
                  + " Found:\n" + _existingCreateUserRoomTable);
        }
        final HashMap<String, r0.g_2.a_2> _columnsHrFormCategoryTable = new HashMap<String, r0.g_2.a_2>(6);
        _columnsHrFormCategoryTable.put("id", new r0.g_2.a_2("id", "INTEGER", true, 1, null, 1));
        _columnsHrFormCategoryTable.put("title", new r0.g_2.a_2("title", "TEXT", true, 0, null, 1));
        _columnsHrFormCategoryTable.put("description", new r0.g_2.a_2("description", "TEXT", true, 0, null, 1));
        _columnsHrFormCategoryTable.put("startDescription", new r0.g_2.a_2("startDescription", "TEXT", true, 0, null, 1));
        _columnsHrFormCategoryTable.put("endDescription", new r0.g_2.a_2("endDescription", "TEXT", true, 0, null, 1));
        _columnsHrFormCategoryTable.put("sequence", new r0.g_2.a_2("sequence", "INTEGER", true, 0, null, 1));
        final HashSet<r0.g_2.b_2> _foreignKeysHrFormCategoryTable = new HashSet<r0.g_2.b_2>(0);
        final HashSet<r0.g_2.d_2> _indicesHrFormCategoryTable = new HashSet<r0.g_2.d_2>(0);
        final r0.g_2 _infoHrFormCategoryTable = new r0.g_2("hr_form_category_table", _columnsHrFormCategoryTable, _foreignKeysHrFormCategoryTable, _indicesHrFormCategoryTable);
        final r0.g_2 _existingHrFormCategoryTable = r0.g_2.a(_db, "hr_form_category_table");
        if (!_infoHrFormCategoryTable.equals(_existingHrFormCategoryTable)) {
          return new r0_2.b_2(false, "hr_form_category_table(com.taltaza.io.data.db.models.hr_form.Category).\n"
                  + " Expected:\n" + _infoHrFormCategoryTable + "\n"
                  + " Found:\n" + _existingHrFormCategoryTable);
        }
        // Capacity 38 matches the 38 columns of hr_form_question_table. Adding a column means
        // changing both this map and the CREATE statement.
        final HashMap<String, r0.g_2.a_2> _columnsHrFormQuestionTable = new HashMap<String, r0.g_2.a_2>(38);
        _columnsHrFormQuestionTable.put("question_id", new r0.g_2.a_2("question_id", "INTEGER", true, 1, null, 1));
        _columnsHrFormQuestionTable.put("category_id", new r0.g_2.a_2("category_id", "INTEGER", true, 0, null, 1));
        _columnsHrFormQuestionTable.put("answer_type", new r0.g_2.a_2("answer_type", "INTEGER", false, 0, null, 1));
        _columnsHrFormQuestionTable.put("is_group", new r0.g_2.a_2("is_group", "INTEGER", false, 0, null, 1));
        _columnsHrFormQuestionTable.put("question", new r0.g_2.a_2("question", "TEXT", true, 0, null, 1));
        _columnsHrFormQuestionTable.put("description", new r0.g_2.a_2("description", "TEXT", true, 0, null, 1));
        _columnsHrFormQuestionTable.put("mandatory", new r0.g_2.a_2("mandatory", "INTEGER", true, 0, null, 1));
        _columnsHrFormQuestionTable.put("answer_options", new r0.g_2.a_2("answer_options", "TEXT", false, 0, null, 1));
        _columnsHrFormQuestionTable.put("multiple_answers_allowed", new r0.g_2.a_2("multiple_answers_allowed", "INTEGER", false, 0, null, 1));
        _columnsHrFormQuestionTable.put("explanation", new r0.g_2.a_2("explanation", "TEXT", false, 0, null, 1));
        _columnsHrFormQuestionTable.put("imageUrl", new r0.g_2.a_2("imageUrl", "TEXT", false, 0, null, 1));
        _columnsHrFormQuestionTable.put("sub_answer", new r0.g_2.a_2("sub_answer", "TEXT", false, 0, null, 1));
        _columnsHrFormQuestionTable.put("sequence", new r0.g_2.a_2("sequence", "INTEGER", true, 0, null, 1));
        _columnsHrFormQuestionTable.put("group_questions", new r0.g_2.a_2("group_questions", "TEXT", false, 0, null, 1));
        _columnsHrFormQuestionTable.put("text_answer", new r0.g_2.a_2("text_answer", "TEXT", false, 0, null, 1));
        _columnsHrFormQuestionTable.put("multiple_choice_answer", new r0.g_2.a_2("multiple_choice_answer", "TEXT", false, 0, null, 1));
        _columnsHrFormQuestionTable.put("image_url", new r0.g_2.a_2("image_url", "TEXT", false, 0, null, 1));
        _columnsHrFormQuestionTable.put("last_modified", new r0.g_2.a_2("last_modified", "INTEGER", false, 0, null, 1));
        _columnsHrFormQuestionTable.put("file_url", new r0.g_2.a_2("file_url", "TEXT", false, 0, null, 1));
        _columnsHrFormQuestionTable.put("file_name", new r0.g_2.a_2("file_name", "TEXT", false, 0, null, 1));
        _columnsHrFormQuestionTable.put("file_size", new r0.g_2.a_2("file_size", "TEXT", false, 0, null, 1));
        _columnsHrFormQuestionTable.put("sub_question_id", new r0.g_2.a_2("sub_question_id", "INTEGER", false, 0, null, 1));
        _columnsHrFormQuestionTable.put("sub_category_id", new r0.g_2.a_2("sub_category_id", "INTEGER", false, 0, null, 1));
        _columnsHrFormQuestionTable.put("sub_answer_type", new r0.g_2.a_2("sub_answer_type", "INTEGER", false, 0, null, 1));
        _columnsHrFormQuestionTable.put("sub_question", new r0.g_2.a_2("sub_question", "TEXT", false, 0, null, 1));
        _columnsHrFormQuestionTable.put("sub_description", new r0.g_2.a_2("sub_description", "TEXT", false, 0, null, 1));
        _columnsHrFormQuestionTable.put("sub_mandatory", new r0.g_2.a_2("sub_mandatory", "INTEGER", false, 0, null, 1));
        _columnsHrFormQuestionTable.put("sub_answer_options", new r0.g_2.a_2("sub_answer_options", "TEXT", false, 0, null, 1));
        _columnsHrFormQuestionTable.put("sub_multiple_answers_allowed", new r0.g_2.a_2("sub_multiple_answers_allowed", "INTEGER", false, 0, null, 1));
        _columnsHrFormQuestionTable.put("sub_explanation", new r0.g_2.a_2("sub_explanation", "TEXT", false, 0, null, 1));
        _columnsHrFormQuestionTable.put("sub_imageUrl", new r0.g_2.a_2("sub_imageUrl", "TEXT", false, 0, null, 1));
        _columnsHrFormQuestionTable.put("sub_text_answer", new r0.g_2.a_2("sub_text_answer", "TEXT", false, 0, null, 1));
        _columnsHrFormQuestionTable.put("sub_multiple_choice_answer", new r0.g_2.a_2("sub_multiple_choice_answer", "TEXT", false, 0, null, 1));
        _columnsHrFormQuestionTable.put("sub_image_url", new r0.g_2.a_2("sub_image_url", "TEXT", false, 0, null, 1));
        _columnsHrFormQuestionTable.put("sub_last_modified", new r0.g_2.a_2("sub_last_modified", "INTEGER", false, 0, null, 1));
        _columnsHrFormQuestionTable.put("sub_file_url", new r0.g_2.a_2("sub_file_url", "TEXT", false, 0, null, 1));
        _columnsHrFormQuestionTable.put("sub_file_name", new r0.g_2.a_2("sub_file_name", "TEXT", false, 0, null, 1));
        _columnsHrFormQuestionTable.put("sub_file_size", new r0.g_2.a_2("sub_file_size", "TEXT", false, 0, null, 1));
        final HashSet<r0.g_2.b_2> _foreignKeysHrFormQuestionTable = new HashSet<r0.g_2.b_2>(1);
        // This must name the same parent table, actions and column pairs as the FOREIGN KEY
        // clause, or validation reports a mismatch.
        _foreignKeysHrFormQuestionTable.add(new r0.g_2.b_2("hr_form_category_table", "NO ACTION", "NO ACTION", Arrays.asList("category_id"), Arrays.asList("id")));
        final HashSet<r0.g_2.d_2> _indicesHrFormQuestionTable = new HashSet<r0.g_2.d_2>(0);
        final r0.g_2 _infoHrFormQuestionTable = new r0.g_2("hr_form_question_table", _columnsHrFormQuestionTable, _foreignKeysHrFormQuestionTable, _indicesHrFormQuestionTable);
        final r0.g_2 _existingHrFormQuestionTable = r0.g_2.a(_db, "hr_form_question_table");
        if (!_infoHrFormQuestionTable.equals(_existingHrFormQuestionTable)) {
          return new r0_2.b_2(false, "hr_form_question_table(com.taltaza.io.data.db.models.hr_form.Question).\n"
                  + " Expected:\n" + _infoHrFormQuestionTable + "\n"
                  + " Found:\n" + _existingHrFormQuestionTable);
        }
        final HashMap<String, r0.g_2.a_2> _columnsStringFromApiTable = new HashMap<String, r0.g_2.a_2>(2);
        _columnsStringFromApiTable.put("string_key", new r0.g_2.a_2("string_key", "TEXT", true, 1, null, 1));
        _columnsStringFromApiTable.put("string_value", new r0.g_2.a_2("string_value", "TEXT", true, 0, null, 1));
        final HashSet<r0.g_2.b_2> _foreignKeysStringFromApiTable = new HashSet<r0.g_2.b_2>(0);
        final HashSet<r0.g_2.d_2> _indicesStringFromApiTable = new HashSet<r0.g_2.d_2>(0);
        final r0.g_2 _infoStringFromApiTable = new r0.g_2("string_from_api_table", _columnsStringFromApiTable, _foreignKeysStringFromApiTable, _indicesStringFromApiTable);
        final r0.g_2 _existingStringFromApiTable = r0.g_2.a(_db, "string_from_api_table");
        if (!_infoStringFromApiTable.equals(_existingStringFromApiTable)) {
          return new r0_2.b_2(false, "string_from_api_table(com.taltaza.io.data.db.models.StringFromApi).\n"
                  + " Expected:\n" + _infoStringFromApiTable + "\n"
                  + " Found:\n" + _existingStringFromApiTable);
        }
        // Success is returned only after all four tables matched.
        return new r0_2.b_2(true, null);
      }
    },
    "8b7e5a48330cfe858fff6ce7d148ffc5", "2a390e1abee29aaa48f6f1dd0c0ffa90");
    final h_2.b_2 _sqliteConfig = h_2.b_2.a(configuration.b)
        .c(configuration.c)
        .b(_openCallback)
        .a();
    // The helper is built by the factory carried in configuration.a, not by this class directly.
    final h_2 _helper = configuration.a.a(_sqliteConfig);
    return _helper;
  }

  @Override
  public CreateUserDao createUserRoomDao() {
    // Double-checked locking. The volatile field lets the unlocked read see a fully built DAO, and
    // the second check inside the lock stops two threads from each creating one.
    if (_createUserDao != null) {
      return _createUserDao;
    } else {
      synchronized(this) {
        if(_createUserDao == null) {
          _createUserDao = new CreateUserDao_Impl(this);
        }
        return _createUserDao;
      }
    }
  }

  @Override
  public List<q0.b_2> getAutoMigrations(
      final Map<Class<? extends q0.a_2>, q0.a_2> autoMigrationSpecs) {
    // No automatic migrations are declared, so every version change relies on other migration
    // paths.
    return Arrays.asList();
  }

  @Override
  public Set<Class<? extends q0.a_2>> getRequiredAutoMigrationSpecs() {
    // A fresh empty set is returned on each call, since no auto-migration specs are required.
    final HashSet<Class<? extends q0.a_2>> _autoMigrationSpecsSet = new HashSet<Class<? extends q0.a_2>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Each DAO class maps to the converters its implementation reports, so converters missing from
    // the configuration can be detected per DAO.
    _typeConvertersMap.put(CreateUserDao.class, CreateUserDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(HrFormDao.class, HrFormDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(StringsDao.class, StringsDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public HrFormDao hrFormDao() {
    // Same double-checked pattern as createUserRoomDao, giving at most one HrFormDao per database
    // instance.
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
    // Same double-checked pattern, giving at most one StringsDao per database instance.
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
