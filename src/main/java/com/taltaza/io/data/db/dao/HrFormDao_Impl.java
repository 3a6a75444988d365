/*
 * Stores and loads HR form categories and questions in two SQLite tables through Room. Each
 * Category becomes one row of six columns. Each Question, together with its nested Answer, Sub and
 * SubAnswer, becomes one flat row of thirty-eight columns. Writes bind object fields to numbered
 * statement positions inside a transaction, and reads look up each column by name and rebuild the
 * objects, leaving a nested part null when all of its columns are NULL. One shared Converters
 * instance turns enums, lists and dates into ints, strings and longs on the way in and back on the
 * way out. The Flowable and Single reads run their query when subscribed, while getQuestion and
 * the write methods run on the calling thread.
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
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.taltaza.io.data.db.Converters;
import com.taltaza.io.data.db.models.hr_form.Answer;
import com.taltaza.io.data.db.models.hr_form.AnswerOption;
import com.taltaza.io.data.db.models.hr_form.Category;
import com.taltaza.io.data.db.models.hr_form.GroupQuestion;
import com.taltaza.io.data.db.models.hr_form.Question;
import com.taltaza.io.data.db.models.hr_form.Sub;
import com.taltaza.io.data.db.models.hr_form.SubAnswer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Flowable;
import io.reactivex.Single;

/**
 * Every field is final and set once in the constructor, so an instance holds a fixed set of
 * adapters and shared statements tied to a single database. Each write method opens and ends its
 * own transaction on that database. Each read acquires a fresh query statement on every call
 * rather than keeping one in a field.
 */
public final class HrFormDao_Impl implements HrFormDao {
  /**
   * All cursors, compiled statements and transactions in this class go through this one database.
   * The adapters and shared statements are built against the same instance in the constructor, so
   * the statements they run fall inside the transactions that the methods here open.
   */
  private final RoomDatabase __db;

  /**
   * Holds the six-column INSERT OR REPLACE for categories. insertAndReturnId binds one Category
   * into it through the bind method below and runs it, so the same statement can be reused across
   * insert calls instead of building SQL each time.
   */
  private final EntityInsertionAdapter<Category> __insertionAdapterOfCategory;

  /**
   * Shared by both bind methods and all four question readers. For each column the read-side
   * converter has to undo the write side: fromEnum pairs with fromInt or fromIntSub,
   * fromListAnswerOptionToString with fromStringToListAnswerOption, fromGroupQuestionToString with
   * toStringToGroupQuestion, fromListOfLongsToString with fromStringToListOfLongs, and
   * dateToTimestamp with fromTimestamp. Changing one half of a pair without the other makes stored
   * rows read back differently from what was written.
   */
  private final Converters __converters = new Converters();

  /**
   * Writes a whole Question, including its flattened Answer and Sub, as a single row.
   * insert(Question) is its only user here.
   */
  private final EntityInsertionAdapter<Question> __insertionAdapterOfQuestion;

  /**
   * Rewrites every column of one question row, matched by question_id. update(Question) is its
   * only user here.
   */
  private final EntityDeletionOrUpdateAdapter<Question> __updateAdapterOfQuestion;

  /**
   * Reusable statement behind deleteAllCategories. It is acquired and released around each call,
   * so repeated calls do not build the SQL again.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllCategories;

  /**
   * Plays the same role for deleteAllQuestions. Each table is cleared only by its own statement,
   * and neither statement reaches the other table.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllQuestions;

  /**
   * Only stores the database and builds the adapter and statement objects. Each one supplies its
   * SQL through createQuery, and nothing runs against the database until one of the DAO methods is
   * called.
   */
  public HrFormDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The anonymous adapter pairs the SQL from createQuery with a bind method. insertAndReturnId
    // hands the Category to bind before it executes the statement, so bind has to fill every one
    // of the six placeholders.
    this.__insertionAdapterOfCategory = new EntityInsertionAdapter<Category>(__db) {
      @Override
      public String createQuery() {
        // With OR REPLACE, a new category row that conflicts with an existing row on a uniqueness
        // constraint deletes the old row and is written in its place, instead of making the insert
        // fail. The six placeholders follow the column list in order, and bind fills them as
        // positions 1 to 6.
        return "INSERT OR REPLACE INTO `hr_form_category_table` (`id`,`title`,`description`,`startDescription`,`endDescription`,`sequence`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Category value) {
        // Position 1 is the id column. It is a primitive long bound with no null check, so every
        // inserted category carries a concrete id value.
        statement.bindLong(1, value.getId());
        // Each nullable string goes to bindNull when it is null and to bindString otherwise, so
        // the column holds SQL NULL rather than any text. getAllCategories turns that NULL back
        // into null through its isNull checks.
        if (value.getTitle() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getTitle());
        }
        if (value.getDescription() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.getDescription());
        }
        if (value.getStartDescription() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, value.getStartDescription());
        }
        if (value.getEndDescription() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, value.getEndDescription());
        }
        // sequence is a primitive and always goes through bindLong; it has no null branch.
        statement.bindLong(6, value.getSequence());
      }
    };
    // Unlike the Category adapter, this one also descends into the Question's Answer and Sub and
    // writes their fields into the same row, so one statement stores the question and everything
    // nested in it.
    this.__insertionAdapterOfQuestion = new EntityInsertionAdapter<Question>(__db) {
      @Override
      public String createQuery() {
        // The thirty-eight positions fall into four runs: 1 to 14 are the Question's own fields,
        // 15 to 21 its Answer, 22 to 31 its Sub and 32 to 38 that Sub's SubAnswer. The sub_answer
        // column at 12 belongs to the Question itself and is separate from the SubAnswer run.
        // Every reader looks these columns up by the same names, so a rename has to reach both
        // adapters and all four readers.
        return "INSERT OR REPLACE INTO `hr_form_question_table` (`question_id`,`category_id`,`answer_type`,`is_group`,`question`,`description`,`mandatory`,`answer_options`,`multiple_answers_allowed`,`explanation`,`imageUrl`,`sub_answer`,`sequence`,`group_questions`,`text_answer`,`multiple_choice_answer`,`image_url`,`last_modified`,`file_url`,`file_name`,`file_size`,`sub_question_id`,`sub_category_id`,`sub_answer_type`,`sub_question`,`sub_description`,`sub_mandatory`,`sub_answer_options`,`sub_multiple_answers_allowed`,`sub_explanation`,`sub_imageUrl`,`sub_text_answer`,`sub_multiple_choice_answer`,`sub_image_url`,`sub_last_modified`,`sub_file_url`,`sub_file_name`,`sub_file_size`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Question value) {
        // Id and category id are bound as plain longs with no null branch, so both are always
        // present in the row. The readers fetch them the same way, with getLong and no isNull
        // check.
        statement.bindLong(1, value.getId());
        statement.bindLong(2, value.getCategoryId());
        // answer_type always goes through bindLong with the int from fromEnum and has no null branch.
        // Readers decode it with fromInt for Question and fromIntSub for Sub, so each enum's
        // encoding must match its own decoder.
        statement.bindLong(3, __converters.fromEnum(value.getAnswerType()));
        final Integer _tmp;
        // is_group is a nullable Boolean. It goes through an Integer first so that null stays
        // apart from false: null takes the bindNull path, true becomes 1 and false becomes 0.
        if (value.isGroup() == null) {
          _tmp = null;
        } else {
          _tmp = value.isGroup() ? 1 : 0;
        }
        if (_tmp == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, _tmp);
        }
        if (value.getQuestion() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, value.getQuestion());
        }
        if (value.getDescription() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, value.getDescription());
        }
        final int _tmp_1;
        // Mandatory is a primitive boolean, so unlike is_group it has only two stored values: true
        // becomes 1 and false becomes 0. NULL is never written to this column.
        _tmp_1 = value.getMandatory() ? 1 : 0;
        statement.bindLong(7, _tmp_1);
        final String _tmp_2;
        // The answer options list is stored as a single String produced by the converter. A null
        // result from the converter takes the bindNull path.
        _tmp_2 = __converters.fromListAnswerOptionToString(value.getAnswerOptions());
        if (_tmp_2 == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, _tmp_2);
        }
        // multiple_answers_allowed keeps the same three-way mapping as is_group. For example,
        // Boolean.FALSE is stored as 0 and a null Boolean as SQL NULL, and the readers restore
        // these as false and null.
        final Integer _tmp_3;
        if (value.getMultipleAnswersAllowed() == null) {
          _tmp_3 = null;
        } else {
          _tmp_3 = value.getMultipleAnswersAllowed() ? 1 : 0;
        }
        if (_tmp_3 == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, _tmp_3);
        }
        if (value.getExplanation() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, value.getExplanation());
        }
        // imageUrl at 11 is the Question's own image. The Answer's image goes separately to
        // image_url at 17, so the two columns differ only by the underscore and must not be
        // swapped.
        if (value.getImageUrl() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, value.getImageUrl());
        }
        // This sub_answer string is a field of the Question itself. It is written at 12 whether or
        // not a Sub is present and is independent of the SubAnswer columns 32 to 38.
        if (value.getSubAnswer() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, value.getSubAnswer());
        }
        // Sequence is an int that bindLong widens to a long. The readers narrow it back with
        // getInt.
        statement.bindLong(13, value.getSequence());
        final String _tmp_4;
        // The group question list is stored as one string. toStringToGroupQuestion has to read
        // that string back, and a null string from the converter is stored as NULL.
        _tmp_4 = __converters.fromGroupQuestionToString(value.getGroupQuestions());
        if (_tmp_4 == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, _tmp_4);
        }
        // The Answer has no table of its own; its seven fields fill positions 15 to 21 of the same
        // row. For that reason the Answer object is checked for null before any of its getters are
        // called.
        final Answer _tmp_5 = value.getAnswer();
        if (_tmp_5 != null) {
          if (_tmp_5.getTextAnswer() == null) {
            statement.bindNull(15);
          } else {
            statement.bindString(15, _tmp_5.getTextAnswer());
          }
          final String _tmp_6;
          // The chosen option ids, a list of Long, are stored as one string made by the converter.
          // fromStringToListOfLongs turns that string back into a list when the row is read.
          _tmp_6 = __converters.fromListOfLongsToString(_tmp_5.getMultipleChoiceAnswers());
          if (_tmp_6 == null) {
            statement.bindNull(16);
          } else {
            statement.bindString(16, _tmp_6);
          }
          if (_tmp_5.getImageUrl() == null) {
            statement.bindNull(17);
          } else {
            statement.bindString(17, _tmp_5.getImageUrl());
          }
          final Long _tmp_7;
          // The last-modified Date becomes a Long through dateToTimestamp and is stored with
          // bindLong. fromTimestamp turns it back into a Date when the row is read.
          _tmp_7 = __converters.dateToTimestamp(_tmp_5.getLastModified());
          if (_tmp_7 == null) {
            statement.bindNull(18);
          } else {
            statement.bindLong(18, _tmp_7);
          }
          // File url, file name and file size are three separate nullable strings. Each goes NULL
          // on its own, so a stored Answer can have a file name while its url column is NULL.
          if (_tmp_5.getFileUrl() == null) {
            statement.bindNull(19);
          } else {
            statement.bindString(19, _tmp_5.getFileUrl());
          }
          if (_tmp_5.getFileName() == null) {
            statement.bindNull(20);
          } else {
            statement.bindString(20, _tmp_5.getFileName());
          }
          if (_tmp_5.getFileSize() == null) {
            statement.bindNull(21);
          } else {
            // file_size is handled as text: it is written with bindString like the other strings and read
            // back with getString, not as a number.
            statement.bindString(21, _tmp_5.getFileSize());
          }
        } else {
          // With no Answer, all seven answer positions take the bindNull path. An Answer whose fields all
          // come out null is stored the same way, which is why the readers cannot tell the two
          // apart.
          statement.bindNull(15);
          statement.bindNull(16);
          statement.bindNull(17);
          statement.bindNull(18);
          statement.bindNull(19);
          statement.bindNull(20);
          statement.bindNull(21);
        }
        // The Sub is flattened the same way into positions 22 to 38: first its own ten fields,
        // then the seven fields of its SubAnswer.
        final Sub _tmp_8 = value.getSubQuestion();
        if (_tmp_8 != null) {
          // Because a present Sub always leaves these three columns non-NULL, the readers'
          // seventeen-column NULL test can never fail for a row written from a present Sub. Every
          // such row reads back with a Sub object.
          statement.bindLong(22, _tmp_8.getId());
          statement.bindLong(23, _tmp_8.getCategoryId());
          statement.bindLong(24, __converters.fromEnum(_tmp_8.getAnswerType()));
          if (_tmp_8.getQuestion() == null) {
            statement.bindNull(25);
          } else {
            statement.bindString(25, _tmp_8.getQuestion());
          }
          if (_tmp_8.getDescription() == null) {
            statement.bindNull(26);
          } else {
            statement.bindString(26, _tmp_8.getDescription());
          }
          final int _tmp_9;
          // The Sub's mandatory flag is a primitive boolean, stored as 1 or 0 at 27 with no null
          // path.
          _tmp_9 = _tmp_8.getMandatory() ? 1 : 0;
          statement.bindLong(27, _tmp_9);
          final String _tmp_10;
          // The Sub's answer options use the same converter as the Question's at 8, so both
          // columns share one string format. Both are read back through
          // fromStringToListAnswerOption.
          _tmp_10 = __converters.fromListAnswerOptionToString(_tmp_8.getAnswerOptions());
          if (_tmp_10 == null) {
            statement.bindNull(28);
          } else {
            statement.bindString(28, _tmp_10);
          }
          final Integer _tmp_11;
          // sub_multiple_answers_allowed keeps all three states of the Boolean, as is_group does
          // for the Question: null to NULL, true to 1, false to 0.
          if (_tmp_8.getMultipleAnswersAllowed() == null) {
            _tmp_11 = null;
          } else {
            _tmp_11 = _tmp_8.getMultipleAnswersAllowed() ? 1 : 0;
          }
          if (_tmp_11 == null) {
            statement.bindNull(29);
          } else {
            statement.bindLong(29, _tmp_11);
          }
          if (_tmp_8.getExplanation() == null) {
            statement.bindNull(30);
          } else {
            statement.bindString(30, _tmp_8.getExplanation());
          }
          if (_tmp_8.getImageUrl() == null) {
            statement.bindNull(31);
          } else {
            statement.bindString(31, _tmp_8.getImageUrl());
          }
          // A present Sub with a null SubAnswer sends only 32 to 38 through bindNull. Positions 22 to 31
          // keep the Sub's own values, so the reader still builds the Sub.
          final SubAnswer _tmp_12 = _tmp_8.getAnswer();
          if (_tmp_12 != null) {
            if (_tmp_12.getTextAnswer() == null) {
              statement.bindNull(32);
            } else {
              statement.bindString(32, _tmp_12.getTextAnswer());
            }
            final String _tmp_13;
            // This is the same list-to-string conversion as the Answer's at 16, here applied to
            // the SubAnswer's chosen option ids at 33.
            _tmp_13 = __converters.fromListOfLongsToString(_tmp_12.getMultipleChoiceAnswers());
            if (_tmp_13 == null) {
              statement.bindNull(33);
            } else {
              statement.bindString(33, _tmp_13);
            }
            if (_tmp_12.getImageUrl() == null) {
              statement.bindNull(34);
            } else {
              statement.bindString(34, _tmp_12.getImageUrl());
            }
            final Long _tmp_14;
            _tmp_14 = __converters.dateToTimestamp(_tmp_12.getLastModified());
            if (_tmp_14 == null) {
              statement.bindNull(35);
            } else {
              statement.bindLong(35, _tmp_14);
            }
            if (_tmp_12.getFileUrl() == null) {
              statement.bindNull(36);
            } else {
              statement.bindString(36, _tmp_12.getFileUrl());
            }
            if (_tmp_12.getFileName() == null) {
              statement.bindNull(37);
            } else {
              statement.bindString(37, _tmp_12.getFileName());
            }
            if (_tmp_12.getFileSize() == null) {
              statement.bindNull(38);
            } else {
              statement.bindString(38, _tmp_12.getFileSize());
            }
          } else {
            statement.bindNull(32);
            statement.bindNull(33);
            statement.bindNull(34);
            statement.bindNull(35);
            statement.bindNull(36);
            statement.bindNull(37);
            statement.bindNull(38);
          }
        } else {
          // With no Sub, all seventeen positions 22 to 38 take the bindNull path. That includes 22, 23,
          // 24 and 27, which a present Sub always fills through bindLong.
          statement.bindNull(22);
          statement.bindNull(23);
          statement.bindNull(24);
          statement.bindNull(25);
          statement.bindNull(26);
          statement.bindNull(27);
          statement.bindNull(28);
          statement.bindNull(29);
          statement.bindNull(30);
          statement.bindNull(31);
          statement.bindNull(32);
          statement.bindNull(33);
          statement.bindNull(34);
          statement.bindNull(35);
          statement.bindNull(36);
          statement.bindNull(37);
          statement.bindNull(38);
        }
      }
    };
    // Binds the same thirty-eight values as the insertion adapter, in the same positions, then one
    // more value for the WHERE clause. The two bind methods therefore have to be changed together.
    this.__updateAdapterOfQuestion = new EntityDeletionOrUpdateAdapter<Question>(__db) {
      @Override
      public String createQuery() {
        // With UPDATE OR REPLACE, if the new values would break a uniqueness constraint against
        // another row, SQLite deletes that other row and completes the update instead of failing.
        // question_id is both set and matched, so the row keeps the id it was found by.
        return "UPDATE OR REPLACE `hr_form_question_table` SET `question_id` = ?,`category_id` = ?,`answer_type` = ?,`is_group` = ?,`question` = ?,`description` = ?,`mandatory` = ?,`answer_options` = ?,`multiple_answers_allowed` = ?,`explanation` = ?,`imageUrl` = ?,`sub_answer` = ?,`sequence` = ?,`group_questions` = ?,`text_answer` = ?,`multiple_choice_answer` = ?,`image_url` = ?,`last_modified` = ?,`file_url` = ?,`file_name` = ?,`file_size` = ?,`sub_question_id` = ?,`sub_category_id` = ?,`sub_answer_type` = ?,`sub_question` = ?,`sub_description` = ?,`sub_mandatory` = ?,`sub_answer_options` = ?,`sub_multiple_answers_allowed` = ?,`sub_explanation` = ?,`sub_imageUrl` = ?,`sub_text_answer` = ?,`sub_multiple_choice_answer` = ?,`sub_image_url` = ?,`sub_last_modified` = ?,`sub_file_url` = ?,`sub_file_name` = ?,`sub_file_size` = ? WHERE `question_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Question value) {
        statement.bindLong(1, value.getId());
        statement.bindLong(2, value.getCategoryId());
        statement.bindLong(3, __converters.fromEnum(value.getAnswerType()));
        final Integer _tmp;
        if (value.isGroup() == null) {
          _tmp = null;
        } else {
          _tmp = value.isGroup() ? 1 : 0;
        }
        if (_tmp == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, _tmp);
        }
        if (value.getQuestion() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, value.getQuestion());
        }
        if (value.getDescription() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, value.getDescription());
        }
        final int _tmp_1;
        _tmp_1 = value.getMandatory() ? 1 : 0;
        statement.bindLong(7, _tmp_1);
        final String _tmp_2;
        _tmp_2 = __converters.fromListAnswerOptionToString(value.getAnswerOptions());
        if (_tmp_2 == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, _tmp_2);
        }
        final Integer _tmp_3;
        if (value.getMultipleAnswersAllowed() == null) {
          _tmp_3 = null;
        } else {
          _tmp_3 = value.getMultipleAnswersAllowed() ? 1 : 0;
        }
        if (_tmp_3 == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, _tmp_3);
        }
        if (value.getExplanation() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, value.getExplanation());
        }
        if (value.getImageUrl() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, value.getImageUrl());
        }
        if (value.getSubAnswer() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, value.getSubAnswer());
        }
        statement.bindLong(13, value.getSequence());
        final String _tmp_4;
        _tmp_4 = __converters.fromGroupQuestionToString(value.getGroupQuestions());
        if (_tmp_4 == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, _tmp_4);
        }
        // On update, a null Answer sets all seven answer columns to NULL instead of leaving them
        // as they were. Updating a Question whose Answer is null therefore erases any stored
        // answer, and the readers then return a null Answer for it.
        final Answer _tmp_5 = value.getAnswer();
        if (_tmp_5 != null) {
          if (_tmp_5.getTextAnswer() == null) {
            statement.bindNull(15);
          } else {
            statement.bindString(15, _tmp_5.getTextAnswer());
          }
          final String _tmp_6;
          _tmp_6 = __converters.fromListOfLongsToString(_tmp_5.getMultipleChoiceAnswers());
          if (_tmp_6 == null) {
            statement.bindNull(16);
          } else {
            statement.bindString(16, _tmp_6);
          }
          if (_tmp_5.getImageUrl() == null) {
            statement.bindNull(17);
          } else {
            statement.bindString(17, _tmp_5.getImageUrl());
          }
          final Long _tmp_7;
          _tmp_7 = __converters.dateToTimestamp(_tmp_5.getLastModified());
          if (_tmp_7 == null) {
            statement.bindNull(18);
          } else {
            statement.bindLong(18, _tmp_7);
          }
          if (_tmp_5.getFileUrl() == null) {
            statement.bindNull(19);
          } else {
            statement.bindString(19, _tmp_5.getFileUrl());
          }
          if (_tmp_5.getFileName() == null) {
            statement.bindNull(20);
          } else {
            statement.bindString(20, _tmp_5.getFileName());
          }
          if (_tmp_5.getFileSize() == null) {
            statement.bindNull(21);
          } else {
            statement.bindString(21, _tmp_5.getFileSize());
          }
        } else {
          statement.bindNull(15);
          statement.bindNull(16);
          statement.bindNull(17);
          statement.bindNull(18);
          statement.bindNull(19);
          statement.bindNull(20);
          statement.bindNull(21);
        }
        // In the same way, a null Sub clears all seventeen Sub columns on update. Later reads give
        // back that Question with no Sub and therefore no SubAnswer.
        final Sub _tmp_8 = value.getSubQuestion();
        if (_tmp_8 != null) {
          statement.bindLong(22, _tmp_8.getId());
          statement.bindLong(23, _tmp_8.getCategoryId());
          statement.bindLong(24, __converters.fromEnum(_tmp_8.getAnswerType()));
          if (_tmp_8.getQuestion() == null) {
            statement.bindNull(25);
          } else {
            statement.bindString(25, _tmp_8.getQuestion());
          }
          if (_tmp_8.getDescription() == null) {
            statement.bindNull(26);
          } else {
            statement.bindString(26, _tmp_8.getDescription());
          }
          final int _tmp_9;
          _tmp_9 = _tmp_8.getMandatory() ? 1 : 0;
          statement.bindLong(27, _tmp_9);
          final String _tmp_10;
          _tmp_10 = __converters.fromListAnswerOptionToString(_tmp_8.getAnswerOptions());
          if (_tmp_10 == null) {
            statement.bindNull(28);
          } else {
            statement.bindString(28, _tmp_10);
          }
          final Integer _tmp_11;
          if (_tmp_8.getMultipleAnswersAllowed() == null) {
            _tmp_11 = null;
          } else {
            _tmp_11 = _tmp_8.getMultipleAnswersAllowed() ? 1 : 0;
          }
          if (_tmp_11 == null) {
            statement.bindNull(29);
          } else {
            statement.bindLong(29, _tmp_11);
          }
          if (_tmp_8.getExplanation() == null) {
            statement.bindNull(30);
          } else {
            statement.bindString(30, _tmp_8.getExplanation());
          }
          if (_tmp_8.getImageUrl() == null) {
            statement.bindNull(31);
          } else {
            statement.bindString(31, _tmp_8.getImageUrl());
          }
          final SubAnswer _tmp_12 = _tmp_8.getAnswer();
          if (_tmp_12 != null) {
            if (_tmp_12.getTextAnswer() == null) {
              statement.bindNull(32);
            } else {
              statement.bindString(32, _tmp_12.getTextAnswer());
            }
            final String _tmp_13;
            _tmp_13 = __converters.fromListOfLongsToString(_tmp_12.getMultipleChoiceAnswers());
            if (_tmp_13 == null) {
              statement.bindNull(33);
            } else {
              statement.bindString(33, _tmp_13);
            }
            if (_tmp_12.getImageUrl() == null) {
              statement.bindNull(34);
            } else {
              statement.bindString(34, _tmp_12.getImageUrl());
            }
            final Long _tmp_14;
            _tmp_14 = __converters.dateToTimestamp(_tmp_12.getLastModified());
            if (_tmp_14 == null) {
              statement.bindNull(35);
            } else {
              statement.bindLong(35, _tmp_14);
            }
            if (_tmp_12.getFileUrl() == null) {
              statement.bindNull(36);
            } else {
              statement.bindString(36, _tmp_12.getFileUrl());
            }
            if (_tmp_12.getFileName() == null) {
              statement.bindNull(37);
            } else {
              statement.bindString(37, _tmp_12.getFileName());
            }
            if (_tmp_12.getFileSize() == null) {
              statement.bindNull(38);
            } else {
              statement.bindString(38, _tmp_12.getFileSize());
            }
          } else {
            statement.bindNull(32);
            statement.bindNull(33);
            statement.bindNull(34);
            statement.bindNull(35);
            statement.bindNull(36);
            statement.bindNull(37);
            statement.bindNull(38);
          }
        } else {
          statement.bindNull(22);
          statement.bindNull(23);
          statement.bindNull(24);
          statement.bindNull(25);
          statement.bindNull(26);
          statement.bindNull(27);
          statement.bindNull(28);
          statement.bindNull(29);
          statement.bindNull(30);
          statement.bindNull(31);
          statement.bindNull(32);
          statement.bindNull(33);
          statement.bindNull(34);
          statement.bindNull(35);
          statement.bindNull(36);
          statement.bindNull(37);
          statement.bindNull(38);
        }
        // Position 39 is the WHERE parameter and gets the same id as position 1. For a Question
        // with id 42 the statement sets question_id to 42 where question_id is 42, so only an
        // existing row with that id changes. If no such row exists, no row is touched and nothing
        // is inserted.
        statement.bindLong(39, value.getId());
      }
    };
    // There is no WHERE clause, so every category row is removed and question rows are left as
    // they are.
    this.__preparedStmtOfDeleteAllCategories = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM hr_form_category_table";
        return _query;
      }
    };
    // Clears every question row without touching the category table.
    this.__preparedStmtOfDeleteAllQuestions = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM hr_form_question_table";
        return _query;
      }
    };
  }

  /**
   * Runs the shared DELETE in its own transaction and returns the count from executeUpdateDelete.
   * For example, it returns 5 when five categories were stored and 0 on an empty table.
   */
  @Override
  public int deleteAllCategories() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before beginTransaction and outside the try. If acquire itself
    // throws, there is no transaction to end and no statement to release.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllCategories.acquire();
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      // setTransactionSuccessful is reached only when executeUpdateDelete returns normally. After an exception,
      // endTransaction runs without it.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // endTransaction runs before release, and both sit in finally. The acquired statement is
      // therefore handed back even when executeUpdateDelete throws.
      __db.endTransaction();
      __preparedStmtOfDeleteAllCategories.release(_stmt);
    }
  }

  /**
   * Follows the same steps as deleteAllCategories against the question table. Neither method
   * touches the other table, so clearing both takes both calls.
   */
  @Override
  public int deleteAllQuestions() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllQuestions.acquire();
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllQuestions.release(_stmt);
    }
  }

  /**
   * Emits the full category list. Because the Flowable is given hr_form_category_table, Room runs
   * the query again and emits a new list whenever it reports that table as changed. Writes to the
   * question table alone do not cause an emission here.
   */
  @Override
  public Flowable<List<Category>> getAllCategories() {
    final String _sql = "SELECT * from hr_form_category_table";
    // The count of zero arguments matches an SQL text with no placeholders, so nothing is bound
    // before the callable runs.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The false argument means RxRoom runs the callable without wrapping it in a transaction. The
    // single table name is the only thing that decides when a new list is produced.
    return RxRoom.createFlowable(__db, false, new String[] {"hr_form_category_table"}, new Callable<List<Category>>() {
      @Override
      public List<Category> call() {
        // A new cursor is opened on every run of the callable and closed in finally. Each emission
        // gets its own cursor, and an exception thrown while mapping still closes it.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are found by name once per run, before the loop, so the order in which SELECT
          // * returns them does not matter. A missing column makes getColumnIndexOrThrow throw, so
          // call() ends with that exception and no list is produced.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfStartDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "startDescription");
          final int _cursorIndexOfEndDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "endDescription");
          final int _cursorIndexOfSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence");
          // The list is sized to the row count in advance. An empty table yields an empty list,
          // not null.
          final List<Category> _result = new ArrayList<Category>(_cursor.getCount());
          // A fresh cursor sits before its first row, so moveToNext visits each row once in the
          // order SQLite returns them. No ORDER BY is given, so sequence plays no part in the
          // order of the list.
          while (_cursor.moveToNext()) {
            final Category _item;
            final long _tmpId;
            // Id and sequence are read without an isNull check, which matches the writer: it binds
            // both with bindLong every time.
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final String _tmpDescription;
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            }
            final String _tmpStartDescription;
            if (_cursor.isNull(_cursorIndexOfStartDescription)) {
              _tmpStartDescription = null;
            } else {
              _tmpStartDescription = _cursor.getString(_cursorIndexOfStartDescription);
            }
            final String _tmpEndDescription;
            if (_cursor.isNull(_cursorIndexOfEndDescription)) {
              _tmpEndDescription = null;
            } else {
              _tmpEndDescription = _cursor.getString(_cursorIndexOfEndDescription);
            }
            final int _tmpSequence;
            _tmpSequence = _cursor.getInt(_cursorIndexOfSequence);
            // Category is built empty and then filled through setters, whereas Question, Answer,
            // Sub and SubAnswer are built through their constructors.
            _item = new Category();
            _item.setId(_tmpId);
            _item.setTitle(_tmpTitle);
            _item.setDescription(_tmpDescription);
            _item.setStartDescription(_tmpStartDescription);
            _item.setEndDescription(_tmpEndDescription);
            _item.setSequence(_tmpSequence);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The statement is not passed to release inside call(), so call() can run again with the same
      // statement. release is reached only when the callable itself is finalized.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Emits every question and queries again whenever hr_form_question_table is reported as changed,
   * which includes inserts, updates and deletes made through this class. Changes to categories
   * alone do not cause an emission.
   */
  @Override
  public Flowable<List<Question>> getAllQuestions() {
    final String _sql = "SELECT * from hr_form_question_table";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createFlowable(__db, false, new String[] {"hr_form_question_table"}, new Callable<List<Question>>() {
      @Override
      public List<Question> call() {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // The thirty-eight lookups mirror the insertion adapter's column list. Two pairs differ
          // only by an underscore, imageUrl against image_url and sub_imageUrl against
          // sub_image_url. In each pair the first name is the question's or Sub's own image and
          // the second is the answer's.
          final int _cursorIndexOfQuestionId = CursorUtil.getColumnIndexOrThrow(_cursor, "question_id");
          final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "category_id");
          final int _cursorIndexOfAnswerType = CursorUtil.getColumnIndexOrThrow(_cursor, "answer_type");
          final int _cursorIndexOfIsGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "is_group");
          final int _cursorIndexOfQuestion = CursorUtil.getColumnIndexOrThrow(_cursor, "question");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfMandatory = CursorUtil.getColumnIndexOrThrow(_cursor, "mandatory");
          final int _cursorIndexOfAnswerOptions = CursorUtil.getColumnIndexOrThrow(_cursor, "answer_options");
          final int _cursorIndexOfMultipleAnswersAllowed = CursorUtil.getColumnIndexOrThrow(_cursor, "multiple_answers_allowed");
          final int _cursorIndexOfExplanation = CursorUtil.getColumnIndexOrThrow(_cursor, "explanation");
          final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUrl");
          final int _cursorIndexOfSubAnswer = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_answer");
          final int _cursorIndexOfSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence");
          final int _cursorIndexOfGroupQuestions = CursorUtil.getColumnIndexOrThrow(_cursor, "group_questions");
          final int _cursorIndexOfTextAnswer = CursorUtil.getColumnIndexOrThrow(_cursor, "text_answer");
          final int _cursorIndexOfMultipleChoiceAnswers = CursorUtil.getColumnIndexOrThrow(_cursor, "multiple_choice_answer");
          final int _cursorIndexOfImageUrl_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "image_url");
          final int _cursorIndexOfLastModified = CursorUtil.getColumnIndexOrThrow(_cursor, "last_modified");
          final int _cursorIndexOfFileUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "file_url");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "file_name");
          final int _cursorIndexOfFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "file_size");
          final int _cursorIndexOfSubQuestionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_question_id");
          final int _cursorIndexOfSubCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_category_id");
          final int _cursorIndexOfSubAnswerType = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_answer_type");
          final int _cursorIndexOfSubQuestion = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_question");
          final int _cursorIndexOfSubDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_description");
          final int _cursorIndexOfSubMandatory = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_mandatory");
          final int _cursorIndexOfSubAnswerOptions = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_answer_options");
          final int _cursorIndexOfSubMultipleAnswersAllowed = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_multiple_answers_allowed");
          final int _cursorIndexOfSubExplanation = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_explanation");
          final int _cursorIndexOfSubImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_imageUrl");
          final int _cursorIndexOfSubTextAnswer = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_text_answer");
          final int _cursorIndexOfSubMultipleChoiceAnswers = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_multiple_choice_answer");
          final int _cursorIndexOfSubImageUrl_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_image_url");
          final int _cursorIndexOfSubLastModified = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_last_modified");
          final int _cursorIndexOfSubFileUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_file_url");
          final int _cursorIndexOfSubFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_file_name");
          final int _cursorIndexOfSubFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_file_size");
          final List<Question> _result = new ArrayList<Question>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Question _item;
            final long _tmpQuestionId;
            _tmpQuestionId = _cursor.getLong(_cursorIndexOfQuestionId);
            final long _tmpCategoryId;
            _tmpCategoryId = _cursor.getLong(_cursorIndexOfCategoryId);
            final Question.QuestionType _tmpAnswerType;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfAnswerType);
            _tmpAnswerType = __converters.fromInt(_tmp);
            final Boolean _tmpIsGroup;
            final Integer _tmp_1;
            if (_cursor.isNull(_cursorIndexOfIsGroup)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getInt(_cursorIndexOfIsGroup);
            }
            // There are three outcomes: NULL gives null, 0 gives false, and any other integer
            // gives true. A stored 1 reads as true, and so would a stored 2.
            _tmpIsGroup = _tmp_1 == null ? null : _tmp_1 != 0;
            final String _tmpQuestion;
            if (_cursor.isNull(_cursorIndexOfQuestion)) {
              _tmpQuestion = null;
            } else {
              _tmpQuestion = _cursor.getString(_cursorIndexOfQuestion);
            }
            final String _tmpDescription;
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            }
            final boolean _tmpMandatory;
            // Mandatory has no isNull check. The column is read as an int, and any non-zero value
            // counts as true.
            _tmpMandatory = _cursor.getInt(_cursorIndexOfMandatory) != 0;
            final List<AnswerOption> _tmpAnswerOptions;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfAnswerOptions)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfAnswerOptions);
            }
            // When answer_options is NULL, the converter receives null, and whatever it returns
            // for null becomes the Question's option list.
            _tmpAnswerOptions = __converters.fromStringToListAnswerOption(_tmp_2);
            final Boolean _tmpMultipleAnswersAllowed;
            final Integer _tmp_3;
            if (_cursor.isNull(_cursorIndexOfMultipleAnswersAllowed)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getInt(_cursorIndexOfMultipleAnswersAllowed);
            }
            _tmpMultipleAnswersAllowed = _tmp_3 == null ? null : _tmp_3 != 0;
            final String _tmpExplanation;
            if (_cursor.isNull(_cursorIndexOfExplanation)) {
              _tmpExplanation = null;
            } else {
              _tmpExplanation = _cursor.getString(_cursorIndexOfExplanation);
            }
            final String _tmpImageUrl;
            if (_cursor.isNull(_cursorIndexOfImageUrl)) {
              _tmpImageUrl = null;
            } else {
              _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
            }
            final String _tmpSubAnswer;
            if (_cursor.isNull(_cursorIndexOfSubAnswer)) {
              _tmpSubAnswer = null;
            } else {
              _tmpSubAnswer = _cursor.getString(_cursorIndexOfSubAnswer);
            }
            final int _tmpSequence;
            _tmpSequence = _cursor.getInt(_cursorIndexOfSequence);
            final List<GroupQuestion> _tmpGroupQuestions;
            final String _tmp_4;
            if (_cursor.isNull(_cursorIndexOfGroupQuestions)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getString(_cursorIndexOfGroupQuestions);
            }
            _tmpGroupQuestions = __converters.toStringToGroupQuestion(_tmp_4);
            final Answer _tmpAnswer;
            // An Answer is created unless all seven answer columns are NULL. If only text_answer
            // holds a string, an Answer is still built with that text. Its option list and date
            // still pass through their converters with null input, and its other strings stay
            // null.
            if (_cursor.isNull(_cursorIndexOfTextAnswer) && _cursor.isNull(_cursorIndexOfMultipleChoiceAnswers) && _cursor.isNull(_cursorIndexOfImageUrl_1) && _cursor.isNull(_cursorIndexOfLastModified) && _cursor.isNull(_cursorIndexOfFileUrl) && _cursor.isNull(_cursorIndexOfFileName) && _cursor.isNull(_cursorIndexOfFileSize)) {
              _tmpAnswer = null;
            } else {
              final String _tmpTextAnswer;
              if (_cursor.isNull(_cursorIndexOfTextAnswer)) {
                _tmpTextAnswer = null;
              } else {
                _tmpTextAnswer = _cursor.getString(_cursorIndexOfTextAnswer);
              }
              final List<Long> _tmpMultipleChoiceAnswers;
              final String _tmp_5;
              if (_cursor.isNull(_cursorIndexOfMultipleChoiceAnswers)) {
                _tmp_5 = null;
              } else {
                _tmp_5 = _cursor.getString(_cursorIndexOfMultipleChoiceAnswers);
              }
              _tmpMultipleChoiceAnswers = __converters.fromStringToListOfLongs(_tmp_5);
              final String _tmpImageUrl_1;
              if (_cursor.isNull(_cursorIndexOfImageUrl_1)) {
                _tmpImageUrl_1 = null;
              } else {
                _tmpImageUrl_1 = _cursor.getString(_cursorIndexOfImageUrl_1);
              }
              final Date _tmpLastModified;
              final Long _tmp_6;
              if (_cursor.isNull(_cursorIndexOfLastModified)) {
                _tmp_6 = null;
              } else {
                _tmp_6 = _cursor.getLong(_cursorIndexOfLastModified);
              }
              _tmpLastModified = __converters.fromTimestamp(_tmp_6);
              final String _tmpFileUrl;
              if (_cursor.isNull(_cursorIndexOfFileUrl)) {
                _tmpFileUrl = null;
              } else {
                _tmpFileUrl = _cursor.getString(_cursorIndexOfFileUrl);
              }
              final String _tmpFileName;
              if (_cursor.isNull(_cursorIndexOfFileName)) {
                _tmpFileName = null;
              } else {
                _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
              }
              final String _tmpFileSize;
              if (_cursor.isNull(_cursorIndexOfFileSize)) {
                _tmpFileSize = null;
              } else {
                _tmpFileSize = _cursor.getString(_cursorIndexOfFileSize);
              }
              // The arguments follow column order 15 to 21: text, chosen option ids, image url,
              // last modified, file url, file name, file size.
              _tmpAnswer = new Answer(_tmpTextAnswer,_tmpMultipleChoiceAnswers,_tmpImageUrl_1,_tmpLastModified,_tmpFileUrl,_tmpFileName,_tmpFileSize);
            }
            final Sub _tmpSubQuestion;
            // The Sub test covers all seventeen sub columns, including the seven SubAnswer ones. A
            // non-NULL value in any single one of them, even sub_text_answer alone, is enough to
            // produce a Sub.
            if (_cursor.isNull(_cursorIndexOfSubQuestionId) && _cursor.isNull(_cursorIndexOfSubCategoryId) && _cursor.isNull(_cursorIndexOfSubAnswerType) && _cursor.isNull(_cursorIndexOfSubQuestion) && _cursor.isNull(_cursorIndexOfSubDescription) && _cursor.isNull(_cursorIndexOfSubMandatory) && _cursor.isNull(_cursorIndexOfSubAnswerOptions) && _cursor.isNull(_cursorIndexOfSubMultipleAnswersAllowed) && _cursor.isNull(_cursorIndexOfSubExplanation) && _cursor.isNull(_cursorIndexOfSubImageUrl) && _cursor.isNull(_cursorIndexOfSubTextAnswer) && _cursor.isNull(_cursorIndexOfSubMultipleChoiceAnswers) && _cursor.isNull(_cursorIndexOfSubImageUrl_1) && _cursor.isNull(_cursorIndexOfSubLastModified) && _cursor.isNull(_cursorIndexOfSubFileUrl) && _cursor.isNull(_cursorIndexOfSubFileName) && _cursor.isNull(_cursorIndexOfSubFileSize)) {
              _tmpSubQuestion = null;
            } else {
              // Sub id and category id are read with getLong and no isNull check, matching the
              // writer, which always binds both when a Sub is present.
              final long _tmpId;
              _tmpId = _cursor.getLong(_cursorIndexOfSubQuestionId);
              final long _tmpCategoryId_1;
              _tmpCategoryId_1 = _cursor.getLong(_cursorIndexOfSubCategoryId);
              final Sub.QuestionType _tmpAnswerType_1;
              final int _tmp_7;
              _tmp_7 = _cursor.getInt(_cursorIndexOfSubAnswerType);
              _tmpAnswerType_1 = __converters.fromIntSub(_tmp_7);
              final String _tmpQuestion_1;
              if (_cursor.isNull(_cursorIndexOfSubQuestion)) {
                _tmpQuestion_1 = null;
              } else {
                _tmpQuestion_1 = _cursor.getString(_cursorIndexOfSubQuestion);
              }
              final String _tmpDescription_1;
              if (_cursor.isNull(_cursorIndexOfSubDescription)) {
                _tmpDescription_1 = null;
              } else {
                _tmpDescription_1 = _cursor.getString(_cursorIndexOfSubDescription);
              }
              final boolean _tmpMandatory_1;
              _tmpMandatory_1 = _cursor.getInt(_cursorIndexOfSubMandatory) != 0;
              final List<AnswerOption> _tmpAnswerOptions_1;
              final String _tmp_8;
              if (_cursor.isNull(_cursorIndexOfSubAnswerOptions)) {
                _tmp_8 = null;
              } else {
                _tmp_8 = _cursor.getString(_cursorIndexOfSubAnswerOptions);
              }
              _tmpAnswerOptions_1 = __converters.fromStringToListAnswerOption(_tmp_8);
              final Boolean _tmpMultipleAnswersAllowed_1;
              final Integer _tmp_9;
              if (_cursor.isNull(_cursorIndexOfSubMultipleAnswersAllowed)) {
                _tmp_9 = null;
              } else {
                _tmp_9 = _cursor.getInt(_cursorIndexOfSubMultipleAnswersAllowed);
              }
              _tmpMultipleAnswersAllowed_1 = _tmp_9 == null ? null : _tmp_9 != 0;
              final String _tmpExplanation_1;
              if (_cursor.isNull(_cursorIndexOfSubExplanation)) {
                _tmpExplanation_1 = null;
              } else {
                _tmpExplanation_1 = _cursor.getString(_cursorIndexOfSubExplanation);
              }
              final String _tmpImageUrl_2;
              if (_cursor.isNull(_cursorIndexOfSubImageUrl)) {
                _tmpImageUrl_2 = null;
              } else {
                _tmpImageUrl_2 = _cursor.getString(_cursorIndexOfSubImageUrl);
              }
              final SubAnswer _tmpAnswer_1;
              // The SubAnswer follows the same rule inside the Sub as the Answer does in the
              // Question: it is null only when sub_text_answer through sub_file_size are all NULL.
              if (_cursor.isNull(_cursorIndexOfSubTextAnswer) && _cursor.isNull(_cursorIndexOfSubMultipleChoiceAnswers) && _cursor.isNull(_cursorIndexOfSubImageUrl_1) && _cursor.isNull(_cursorIndexOfSubLastModified) && _cursor.isNull(_cursorIndexOfSubFileUrl) && _cursor.isNull(_cursorIndexOfSubFileName) && _cursor.isNull(_cursorIndexOfSubFileSize)) {
                _tmpAnswer_1 = null;
              } else {
                final String _tmpTextAnswer_1;
                if (_cursor.isNull(_cursorIndexOfSubTextAnswer)) {
                  _tmpTextAnswer_1 = null;
                } else {
                  _tmpTextAnswer_1 = _cursor.getString(_cursorIndexOfSubTextAnswer);
                }
                final List<Long> _tmpMultipleChoiceAnswers_1;
                final String _tmp_10;
                if (_cursor.isNull(_cursorIndexOfSubMultipleChoiceAnswers)) {
                  _tmp_10 = null;
                } else {
                  _tmp_10 = _cursor.getString(_cursorIndexOfSubMultipleChoiceAnswers);
                }
                _tmpMultipleChoiceAnswers_1 = __converters.fromStringToListOfLongs(_tmp_10);
                final String _tmpImageUrl_3;
                if (_cursor.isNull(_cursorIndexOfSubImageUrl_1)) {
                  _tmpImageUrl_3 = null;
                } else {
                  _tmpImageUrl_3 = _cursor.getString(_cursorIndexOfSubImageUrl_1);
                }
                final Date _tmpLastModified_1;
                final Long _tmp_11;
                if (_cursor.isNull(_cursorIndexOfSubLastModified)) {
                  _tmp_11 = null;
                } else {
                  _tmp_11 = _cursor.getLong(_cursorIndexOfSubLastModified);
                }
                _tmpLastModified_1 = __converters.fromTimestamp(_tmp_11);
                final String _tmpFileUrl_1;
                if (_cursor.isNull(_cursorIndexOfSubFileUrl)) {
                  _tmpFileUrl_1 = null;
                } else {
                  _tmpFileUrl_1 = _cursor.getString(_cursorIndexOfSubFileUrl);
                }
                final String _tmpFileName_1;
                if (_cursor.isNull(_cursorIndexOfSubFileName)) {
                  _tmpFileName_1 = null;
                } else {
                  _tmpFileName_1 = _cursor.getString(_cursorIndexOfSubFileName);
                }
                final String _tmpFileSize_1;
                if (_cursor.isNull(_cursorIndexOfSubFileSize)) {
                  _tmpFileSize_1 = null;
                } else {
                  _tmpFileSize_1 = _cursor.getString(_cursorIndexOfSubFileSize);
                }
                _tmpAnswer_1 = new SubAnswer(_tmpTextAnswer_1,_tmpMultipleChoiceAnswers_1,_tmpImageUrl_3,_tmpLastModified_1,_tmpFileUrl_1,_tmpFileName_1,_tmpFileSize_1);
              }
              // Sub's constructor takes its SubAnswer before the explanation and the image url,
              // which is not the column order. The arguments have to be matched by meaning, not by
              // their position in the table.
              _tmpSubQuestion = new Sub(_tmpId,_tmpCategoryId_1,_tmpAnswerType_1,_tmpQuestion_1,_tmpDescription_1,_tmpMandatory_1,_tmpAnswerOptions_1,_tmpMultipleAnswersAllowed_1,_tmpAnswer_1,_tmpExplanation_1,_tmpImageUrl_2);
            }
            // Question's constructor order also differs from the columns. The Answer comes after
            // multipleAnswersAllowed and before explanation, and the Sub and the sub_answer string
            // follow the image url, then sequence, then the group questions.
            _item = new Question(_tmpQuestionId,_tmpCategoryId,_tmpAnswerType,_tmpIsGroup,_tmpQuestion,_tmpDescription,_tmpMandatory,_tmpAnswerOptions,_tmpMultipleAnswersAllowed,_tmpAnswer,_tmpExplanation,_tmpImageUrl,_tmpSubQuestion,_tmpSubAnswer,_tmpSequence,_tmpGroupQuestions);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Reads every question once per subscription and completes; later table changes produce no
   * further list. Each subscription runs call() again on the same statement, so two subscriptions
   * each see the table as it is at the moment they run.
   */
  @Override
  public Single<List<Question>> getAllQuestionsSingle() {
    final String _sql = "SELECT * from hr_form_question_table";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Unlike getAllQuestions, this is built through RxRoom.createSingle and gets no table names, only the
    // callable.
    return RxRoom.createSingle(new Callable<List<Question>>() {
      @Override
      public List<Question> call() {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // From here to the end of call() the mapping matches getAllQuestions row for row. A
          // change to one reader, such as adding a column, has to be copied into getAllQuestions,
          // getCategoryQuestions and getQuestion as well.
          final int _cursorIndexOfQuestionId = CursorUtil.getColumnIndexOrThrow(_cursor, "question_id");
          final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "category_id");
          final int _cursorIndexOfAnswerType = CursorUtil.getColumnIndexOrThrow(_cursor, "answer_type");
          final int _cursorIndexOfIsGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "is_group");
          final int _cursorIndexOfQuestion = CursorUtil.getColumnIndexOrThrow(_cursor, "question");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfMandatory = CursorUtil.getColumnIndexOrThrow(_cursor, "mandatory");
          final int _cursorIndexOfAnswerOptions = CursorUtil.getColumnIndexOrThrow(_cursor, "answer_options");
          final int _cursorIndexOfMultipleAnswersAllowed = CursorUtil.getColumnIndexOrThrow(_cursor, "multiple_answers_allowed");
          final int _cursorIndexOfExplanation = CursorUtil.getColumnIndexOrThrow(_cursor, "explanation");
          final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUrl");
          final int _cursorIndexOfSubAnswer = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_answer");
          final int _cursorIndexOfSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence");
          final int _cursorIndexOfGroupQuestions = CursorUtil.getColumnIndexOrThrow(_cursor, "group_questions");
          final int _cursorIndexOfTextAnswer = CursorUtil.getColumnIndexOrThrow(_cursor, "text_answer");
          final int _cursorIndexOfMultipleChoiceAnswers = CursorUtil.getColumnIndexOrThrow(_cursor, "multiple_choice_answer");
          final int _cursorIndexOfImageUrl_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "image_url");
          final int _cursorIndexOfLastModified = CursorUtil.getColumnIndexOrThrow(_cursor, "last_modified");
          final int _cursorIndexOfFileUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "file_url");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "file_name");
          final int _cursorIndexOfFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "file_size");
          final int _cursorIndexOfSubQuestionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_question_id");
          final int _cursorIndexOfSubCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_category_id");
          final int _cursorIndexOfSubAnswerType = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_answer_type");
          final int _cursorIndexOfSubQuestion = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_question");
          final int _cursorIndexOfSubDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_description");
          final int _cursorIndexOfSubMandatory = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_mandatory");
          final int _cursorIndexOfSubAnswerOptions = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_answer_options");
          final int _cursorIndexOfSubMultipleAnswersAllowed = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_multiple_answers_allowed");
          final int _cursorIndexOfSubExplanation = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_explanation");
          final int _cursorIndexOfSubImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_imageUrl");
          final int _cursorIndexOfSubTextAnswer = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_text_answer");
          final int _cursorIndexOfSubMultipleChoiceAnswers = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_multiple_choice_answer");
          final int _cursorIndexOfSubImageUrl_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_image_url");
          final int _cursorIndexOfSubLastModified = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_last_modified");
          final int _cursorIndexOfSubFileUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_file_url");
          final int _cursorIndexOfSubFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_file_name");
          final int _cursorIndexOfSubFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_file_size");
          final List<Question> _result = new ArrayList<Question>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Question _item;
            final long _tmpQuestionId;
            _tmpQuestionId = _cursor.getLong(_cursorIndexOfQuestionId);
            final long _tmpCategoryId;
            _tmpCategoryId = _cursor.getLong(_cursorIndexOfCategoryId);
            final Question.QuestionType _tmpAnswerType;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfAnswerType);
            _tmpAnswerType = __converters.fromInt(_tmp);
            final Boolean _tmpIsGroup;
            final Integer _tmp_1;
            if (_cursor.isNull(_cursorIndexOfIsGroup)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getInt(_cursorIndexOfIsGroup);
            }
            _tmpIsGroup = _tmp_1 == null ? null : _tmp_1 != 0;
            final String _tmpQuestion;
            if (_cursor.isNull(_cursorIndexOfQuestion)) {
              _tmpQuestion = null;
            } else {
              _tmpQuestion = _cursor.getString(_cursorIndexOfQuestion);
            }
            final String _tmpDescription;
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            }
            final boolean _tmpMandatory;
            _tmpMandatory = _cursor.getInt(_cursorIndexOfMandatory) != 0;
            final List<AnswerOption> _tmpAnswerOptions;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfAnswerOptions)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfAnswerOptions);
            }
            _tmpAnswerOptions = __converters.fromStringToListAnswerOption(_tmp_2);
            final Boolean _tmpMultipleAnswersAllowed;
            final Integer _tmp_3;
            if (_cursor.isNull(_cursorIndexOfMultipleAnswersAllowed)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getInt(_cursorIndexOfMultipleAnswersAllowed);
            }
            _tmpMultipleAnswersAllowed = _tmp_3 == null ? null : _tmp_3 != 0;
            final String _tmpExplanation;
            if (_cursor.isNull(_cursorIndexOfExplanation)) {
              _tmpExplanation = null;
            } else {
              _tmpExplanation = _cursor.getString(_cursorIndexOfExplanation);
            }
            final String _tmpImageUrl;
            if (_cursor.isNull(_cursorIndexOfImageUrl)) {
              _tmpImageUrl = null;
            } else {
              _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
            }
            final String _tmpSubAnswer;
            if (_cursor.isNull(_cursorIndexOfSubAnswer)) {
              _tmpSubAnswer = null;
            } else {
              _tmpSubAnswer = _cursor.getString(_cursorIndexOfSubAnswer);
            }
            final int _tmpSequence;
            // Sequence is read back exactly as stored but is not used to order the list. The order
            // of the questions comes from the cursor, since the query has no ORDER BY.
            _tmpSequence = _cursor.getInt(_cursorIndexOfSequence);
            final List<GroupQuestion> _tmpGroupQuestions;
            final String _tmp_4;
            if (_cursor.isNull(_cursorIndexOfGroupQuestions)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getString(_cursorIndexOfGroupQuestions);
            }
            _tmpGroupQuestions = __converters.toStringToGroupQuestion(_tmp_4);
            final Answer _tmpAnswer;
            if (_cursor.isNull(_cursorIndexOfTextAnswer) && _cursor.isNull(_cursorIndexOfMultipleChoiceAnswers) && _cursor.isNull(_cursorIndexOfImageUrl_1) && _cursor.isNull(_cursorIndexOfLastModified) && _cursor.isNull(_cursorIndexOfFileUrl) && _cursor.isNull(_cursorIndexOfFileName) && _cursor.isNull(_cursorIndexOfFileSize)) {
              _tmpAnswer = null;
            } else {
              final String _tmpTextAnswer;
              if (_cursor.isNull(_cursorIndexOfTextAnswer)) {
                _tmpTextAnswer = null;
              } else {
                _tmpTextAnswer = _cursor.getString(_cursorIndexOfTextAnswer);
              }
              final List<Long> _tmpMultipleChoiceAnswers;
              final String _tmp_5;
              if (_cursor.isNull(_cursorIndexOfMultipleChoiceAnswers)) {
                _tmp_5 = null;
              } else {
                _tmp_5 = _cursor.getString(_cursorIndexOfMultipleChoiceAnswers);
              }
              _tmpMultipleChoiceAnswers = __converters.fromStringToListOfLongs(_tmp_5);
              final String _tmpImageUrl_1;
              if (_cursor.isNull(_cursorIndexOfImageUrl_1)) {
                _tmpImageUrl_1 = null;
              } else {
                _tmpImageUrl_1 = _cursor.getString(_cursorIndexOfImageUrl_1);
              }
              final Date _tmpLastModified;
              final Long _tmp_6;
              if (_cursor.isNull(_cursorIndexOfLastModified)) {
                _tmp_6 = null;
              } else {
                _tmp_6 = _cursor.getLong(_cursorIndexOfLastModified);
              }
              // last_modified holds the long written by dateToTimestamp, and fromTimestamp
              // rebuilds the Date from it. A NULL column passes null to the converter.
              _tmpLastModified = __converters.fromTimestamp(_tmp_6);
              final String _tmpFileUrl;
              if (_cursor.isNull(_cursorIndexOfFileUrl)) {
                _tmpFileUrl = null;
              } else {
                _tmpFileUrl = _cursor.getString(_cursorIndexOfFileUrl);
              }
              final String _tmpFileName;
              if (_cursor.isNull(_cursorIndexOfFileName)) {
                _tmpFileName = null;
              } else {
                _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
              }
              final String _tmpFileSize;
              if (_cursor.isNull(_cursorIndexOfFileSize)) {
                _tmpFileSize = null;
              } else {
                _tmpFileSize = _cursor.getString(_cursorIndexOfFileSize);
              }
              _tmpAnswer = new Answer(_tmpTextAnswer,_tmpMultipleChoiceAnswers,_tmpImageUrl_1,_tmpLastModified,_tmpFileUrl,_tmpFileName,_tmpFileSize);
            }
            final Sub _tmpSubQuestion;
            if (_cursor.isNull(_cursorIndexOfSubQuestionId) && _cursor.isNull(_cursorIndexOfSubCategoryId) && _cursor.isNull(_cursorIndexOfSubAnswerType) && _cursor.isNull(_cursorIndexOfSubQuestion) && _cursor.isNull(_cursorIndexOfSubDescription) && _cursor.isNull(_cursorIndexOfSubMandatory) && _cursor.isNull(_cursorIndexOfSubAnswerOptions) && _cursor.isNull(_cursorIndexOfSubMultipleAnswersAllowed) && _cursor.isNull(_cursorIndexOfSubExplanation) && _cursor.isNull(_cursorIndexOfSubImageUrl) && _cursor.isNull(_cursorIndexOfSubTextAnswer) && _cursor.isNull(_cursorIndexOfSubMultipleChoiceAnswers) && _cursor.isNull(_cursorIndexOfSubImageUrl_1) && _cursor.isNull(_cursorIndexOfSubLastModified) && _cursor.isNull(_cursorIndexOfSubFileUrl) && _cursor.isNull(_cursorIndexOfSubFileName) && _cursor.isNull(_cursorIndexOfSubFileSize)) {
              _tmpSubQuestion = null;
            } else {
              final long _tmpId;
              _tmpId = _cursor.getLong(_cursorIndexOfSubQuestionId);
              final long _tmpCategoryId_1;
              _tmpCategoryId_1 = _cursor.getLong(_cursorIndexOfSubCategoryId);
              final Sub.QuestionType _tmpAnswerType_1;
              final int _tmp_7;
              _tmp_7 = _cursor.getInt(_cursorIndexOfSubAnswerType);
              _tmpAnswerType_1 = __converters.fromIntSub(_tmp_7);
              final String _tmpQuestion_1;
              if (_cursor.isNull(_cursorIndexOfSubQuestion)) {
                _tmpQuestion_1 = null;
              } else {
                _tmpQuestion_1 = _cursor.getString(_cursorIndexOfSubQuestion);
              }
              final String _tmpDescription_1;
              if (_cursor.isNull(_cursorIndexOfSubDescription)) {
                _tmpDescription_1 = null;
              } else {
                _tmpDescription_1 = _cursor.getString(_cursorIndexOfSubDescription);
              }
              final boolean _tmpMandatory_1;
              // sub_mandatory, like mandatory, is read with getInt and no null check. A row with
              // no Sub never reaches this line, because the seventeen-column test above already
              // chose null.
              _tmpMandatory_1 = _cursor.getInt(_cursorIndexOfSubMandatory) != 0;
              final List<AnswerOption> _tmpAnswerOptions_1;
              final String _tmp_8;
              if (_cursor.isNull(_cursorIndexOfSubAnswerOptions)) {
                _tmp_8 = null;
              } else {
                _tmp_8 = _cursor.getString(_cursorIndexOfSubAnswerOptions);
              }
              _tmpAnswerOptions_1 = __converters.fromStringToListAnswerOption(_tmp_8);
              final Boolean _tmpMultipleAnswersAllowed_1;
              final Integer _tmp_9;
              if (_cursor.isNull(_cursorIndexOfSubMultipleAnswersAllowed)) {
                _tmp_9 = null;
              } else {
                _tmp_9 = _cursor.getInt(_cursorIndexOfSubMultipleAnswersAllowed);
              }
              _tmpMultipleAnswersAllowed_1 = _tmp_9 == null ? null : _tmp_9 != 0;
              final String _tmpExplanation_1;
              if (_cursor.isNull(_cursorIndexOfSubExplanation)) {
                _tmpExplanation_1 = null;
              } else {
                _tmpExplanation_1 = _cursor.getString(_cursorIndexOfSubExplanation);
              }
              final String _tmpImageUrl_2;
              if (_cursor.isNull(_cursorIndexOfSubImageUrl)) {
                _tmpImageUrl_2 = null;
              } else {
                _tmpImageUrl_2 = _cursor.getString(_cursorIndexOfSubImageUrl);
              }
              final SubAnswer _tmpAnswer_1;
              // Inside a Sub, the SubAnswer test looks only at the seven answer columns. The Sub's
              // own fields play no part in whether a SubAnswer is built.
              if (_cursor.isNull(_cursorIndexOfSubTextAnswer) && _cursor.isNull(_cursorIndexOfSubMultipleChoiceAnswers) && _cursor.isNull(_cursorIndexOfSubImageUrl_1) && _cursor.isNull(_cursorIndexOfSubLastModified) && _cursor.isNull(_cursorIndexOfSubFileUrl) && _cursor.isNull(_cursorIndexOfSubFileName) && _cursor.isNull(_cursorIndexOfSubFileSize)) {
                _tmpAnswer_1 = null;
              } else {
                final String _tmpTextAnswer_1;
                if (_cursor.isNull(_cursorIndexOfSubTextAnswer)) {
                  _tmpTextAnswer_1 = null;
                } else {
                  _tmpTextAnswer_1 = _cursor.getString(_cursorIndexOfSubTextAnswer);
                }
                final List<Long> _tmpMultipleChoiceAnswers_1;
                final String _tmp_10;
                if (_cursor.isNull(_cursorIndexOfSubMultipleChoiceAnswers)) {
                  _tmp_10 = null;
                } else {
                  _tmp_10 = _cursor.getString(_cursorIndexOfSubMultipleChoiceAnswers);
                }
                _tmpMultipleChoiceAnswers_1 = __converters.fromStringToListOfLongs(_tmp_10);
                final String _tmpImageUrl_3;
                if (_cursor.isNull(_cursorIndexOfSubImageUrl_1)) {
                  _tmpImageUrl_3 = null;
                } else {
                  _tmpImageUrl_3 = _cursor.getString(_cursorIndexOfSubImageUrl_1);
                }
                final Date _tmpLastModified_1;
                final Long _tmp_11;
                if (_cursor.isNull(_cursorIndexOfSubLastModified)) {
                  _tmp_11 = null;
                } else {
                  _tmp_11 = _cursor.getLong(_cursorIndexOfSubLastModified);
                }
                _tmpLastModified_1 = __converters.fromTimestamp(_tmp_11);
                final String _tmpFileUrl_1;
                if (_cursor.isNull(_cursorIndexOfSubFileUrl)) {
                  _tmpFileUrl_1 = null;
                } else {
                  _tmpFileUrl_1 = _cursor.getString(_cursorIndexOfSubFileUrl);
                }
                final String _tmpFileName_1;
                if (_cursor.isNull(_cursorIndexOfSubFileName)) {
                  _tmpFileName_1 = null;
                } else {
                  _tmpFileName_1 = _cursor.getString(_cursorIndexOfSubFileName);
                }
                final String _tmpFileSize_1;
                if (_cursor.isNull(_cursorIndexOfSubFileSize)) {
                  _tmpFileSize_1 = null;
                } else {
                  _tmpFileSize_1 = _cursor.getString(_cursorIndexOfSubFileSize);
                }
                _tmpAnswer_1 = new SubAnswer(_tmpTextAnswer_1,_tmpMultipleChoiceAnswers_1,_tmpImageUrl_3,_tmpLastModified_1,_tmpFileUrl_1,_tmpFileName_1,_tmpFileSize_1);
              }
              _tmpSubQuestion = new Sub(_tmpId,_tmpCategoryId_1,_tmpAnswerType_1,_tmpQuestion_1,_tmpDescription_1,_tmpMandatory_1,_tmpAnswerOptions_1,_tmpMultipleAnswersAllowed_1,_tmpAnswer_1,_tmpExplanation_1,_tmpImageUrl_2);
            }
            _item = new Question(_tmpQuestionId,_tmpCategoryId,_tmpAnswerType,_tmpIsGroup,_tmpQuestion,_tmpDescription,_tmpMandatory,_tmpAnswerOptions,_tmpMultipleAnswersAllowed,_tmpAnswer,_tmpExplanation,_tmpImageUrl,_tmpSubQuestion,_tmpSubAnswer,_tmpSequence,_tmpGroupQuestions);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Returns, once per subscription, every question whose category_id equals the argument. A
   * category id with no questions yields an empty list.
   */
  @Override
  public Single<List<Question>> getCategoryQuestions(final long categoryId) {
    final String _sql = "SELECT * from hr_form_question_table where category_id = ?";
    // The single placeholder is bound here when the Single is created, not inside call(). Every
    // subscription therefore queries the same categoryId; for categoryId 5 the filter becomes
    // category_id = 5.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, categoryId);
    return RxRoom.createSingle(new Callable<List<Question>>() {
      @Override
      public List<Question> call() {
        // Only the WHERE clause sets this reader apart. The Answer and Sub are rebuilt by the same
        // NULL tests and constructors as in getAllQuestions.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfQuestionId = CursorUtil.getColumnIndexOrThrow(_cursor, "question_id");
          final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "category_id");
          final int _cursorIndexOfAnswerType = CursorUtil.getColumnIndexOrThrow(_cursor, "answer_type");
          final int _cursorIndexOfIsGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "is_group");
          final int _cursorIndexOfQuestion = CursorUtil.getColumnIndexOrThrow(_cursor, "question");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfMandatory = CursorUtil.getColumnIndexOrThrow(_cursor, "mandatory");
          final int _cursorIndexOfAnswerOptions = CursorUtil.getColumnIndexOrThrow(_cursor, "answer_options");
          final int _cursorIndexOfMultipleAnswersAllowed = CursorUtil.getColumnIndexOrThrow(_cursor, "multiple_answers_allowed");
          final int _cursorIndexOfExplanation = CursorUtil.getColumnIndexOrThrow(_cursor, "explanation");
          final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUrl");
          final int _cursorIndexOfSubAnswer = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_answer");
          final int _cursorIndexOfSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence");
          final int _cursorIndexOfGroupQuestions = CursorUtil.getColumnIndexOrThrow(_cursor, "group_questions");
          final int _cursorIndexOfTextAnswer = CursorUtil.getColumnIndexOrThrow(_cursor, "text_answer");
          final int _cursorIndexOfMultipleChoiceAnswers = CursorUtil.getColumnIndexOrThrow(_cursor, "multiple_choice_answer");
          final int _cursorIndexOfImageUrl_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "image_url");
          final int _cursorIndexOfLastModified = CursorUtil.getColumnIndexOrThrow(_cursor, "last_modified");
          final int _cursorIndexOfFileUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "file_url");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "file_name");
          final int _cursorIndexOfFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "file_size");
          final int _cursorIndexOfSubQuestionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_question_id");
          final int _cursorIndexOfSubCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_category_id");
          final int _cursorIndexOfSubAnswerType = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_answer_type");
          final int _cursorIndexOfSubQuestion = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_question");
          final int _cursorIndexOfSubDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_description");
          final int _cursorIndexOfSubMandatory = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_mandatory");
          final int _cursorIndexOfSubAnswerOptions = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_answer_options");
          final int _cursorIndexOfSubMultipleAnswersAllowed = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_multiple_answers_allowed");
          final int _cursorIndexOfSubExplanation = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_explanation");
          final int _cursorIndexOfSubImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_imageUrl");
          final int _cursorIndexOfSubTextAnswer = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_text_answer");
          final int _cursorIndexOfSubMultipleChoiceAnswers = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_multiple_choice_answer");
          final int _cursorIndexOfSubImageUrl_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_image_url");
          final int _cursorIndexOfSubLastModified = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_last_modified");
          final int _cursorIndexOfSubFileUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_file_url");
          final int _cursorIndexOfSubFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_file_name");
          final int _cursorIndexOfSubFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_file_size");
          final List<Question> _result = new ArrayList<Question>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Question _item;
            final long _tmpQuestionId;
            _tmpQuestionId = _cursor.getLong(_cursorIndexOfQuestionId);
            final long _tmpCategoryId;
            _tmpCategoryId = _cursor.getLong(_cursorIndexOfCategoryId);
            final Question.QuestionType _tmpAnswerType;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfAnswerType);
            _tmpAnswerType = __converters.fromInt(_tmp);
            final Boolean _tmpIsGroup;
            final Integer _tmp_1;
            if (_cursor.isNull(_cursorIndexOfIsGroup)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getInt(_cursorIndexOfIsGroup);
            }
            _tmpIsGroup = _tmp_1 == null ? null : _tmp_1 != 0;
            final String _tmpQuestion;
            if (_cursor.isNull(_cursorIndexOfQuestion)) {
              _tmpQuestion = null;
            } else {
              _tmpQuestion = _cursor.getString(_cursorIndexOfQuestion);
            }
            final String _tmpDescription;
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            }
            final boolean _tmpMandatory;
            _tmpMandatory = _cursor.getInt(_cursorIndexOfMandatory) != 0;
            final List<AnswerOption> _tmpAnswerOptions;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfAnswerOptions)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfAnswerOptions);
            }
            _tmpAnswerOptions = __converters.fromStringToListAnswerOption(_tmp_2);
            final Boolean _tmpMultipleAnswersAllowed;
            final Integer _tmp_3;
            if (_cursor.isNull(_cursorIndexOfMultipleAnswersAllowed)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getInt(_cursorIndexOfMultipleAnswersAllowed);
            }
            _tmpMultipleAnswersAllowed = _tmp_3 == null ? null : _tmp_3 != 0;
            final String _tmpExplanation;
            if (_cursor.isNull(_cursorIndexOfExplanation)) {
              _tmpExplanation = null;
            } else {
              _tmpExplanation = _cursor.getString(_cursorIndexOfExplanation);
            }
            final String _tmpImageUrl;
            if (_cursor.isNull(_cursorIndexOfImageUrl)) {
              _tmpImageUrl = null;
            } else {
              _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
            }
            final String _tmpSubAnswer;
            if (_cursor.isNull(_cursorIndexOfSubAnswer)) {
              _tmpSubAnswer = null;
            } else {
              _tmpSubAnswer = _cursor.getString(_cursorIndexOfSubAnswer);
            }
            final int _tmpSequence;
            _tmpSequence = _cursor.getInt(_cursorIndexOfSequence);
            final List<GroupQuestion> _tmpGroupQuestions;
            final String _tmp_4;
            if (_cursor.isNull(_cursorIndexOfGroupQuestions)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getString(_cursorIndexOfGroupQuestions);
            }
            _tmpGroupQuestions = __converters.toStringToGroupQuestion(_tmp_4);
            final Answer _tmpAnswer;
            if (_cursor.isNull(_cursorIndexOfTextAnswer) && _cursor.isNull(_cursorIndexOfMultipleChoiceAnswers) && _cursor.isNull(_cursorIndexOfImageUrl_1) && _cursor.isNull(_cursorIndexOfLastModified) && _cursor.isNull(_cursorIndexOfFileUrl) && _cursor.isNull(_cursorIndexOfFileName) && _cursor.isNull(_cursorIndexOfFileSize)) {
              _tmpAnswer = null;
            } else {
              final String _tmpTextAnswer;
              if (_cursor.isNull(_cursorIndexOfTextAnswer)) {
                _tmpTextAnswer = null;
              } else {
                _tmpTextAnswer = _cursor.getString(_cursorIndexOfTextAnswer);
              }
              final List<Long> _tmpMultipleChoiceAnswers;
              final String _tmp_5;
              if (_cursor.isNull(_cursorIndexOfMultipleChoiceAnswers)) {
                _tmp_5 = null;
              } else {
                _tmp_5 = _cursor.getString(_cursorIndexOfMultipleChoiceAnswers);
              }
              _tmpMultipleChoiceAnswers = __converters.fromStringToListOfLongs(_tmp_5);
              final String _tmpImageUrl_1;
              if (_cursor.isNull(_cursorIndexOfImageUrl_1)) {
                _tmpImageUrl_1 = null;
              } else {
                _tmpImageUrl_1 = _cursor.getString(_cursorIndexOfImageUrl_1);
              }
              final Date _tmpLastModified;
              final Long _tmp_6;
              if (_cursor.isNull(_cursorIndexOfLastModified)) {
                _tmp_6 = null;
              } else {
                _tmp_6 = _cursor.getLong(_cursorIndexOfLastModified);
              }
              _tmpLastModified = __converters.fromTimestamp(_tmp_6);
              final String _tmpFileUrl;
              if (_cursor.isNull(_cursorIndexOfFileUrl)) {
                _tmpFileUrl = null;
              } else {
                _tmpFileUrl = _cursor.getString(_cursorIndexOfFileUrl);
              }
              final String _tmpFileName;
              if (_cursor.isNull(_cursorIndexOfFileName)) {
                _tmpFileName = null;
              } else {
                _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
              }
              final String _tmpFileSize;
              if (_cursor.isNull(_cursorIndexOfFileSize)) {
                _tmpFileSize = null;
              } else {
                _tmpFileSize = _cursor.getString(_cursorIndexOfFileSize);
              }
              _tmpAnswer = new Answer(_tmpTextAnswer,_tmpMultipleChoiceAnswers,_tmpImageUrl_1,_tmpLastModified,_tmpFileUrl,_tmpFileName,_tmpFileSize);
            }
            final Sub _tmpSubQuestion;
            if (_cursor.isNull(_cursorIndexOfSubQuestionId) && _cursor.isNull(_cursorIndexOfSubCategoryId) && _cursor.isNull(_cursorIndexOfSubAnswerType) && _cursor.isNull(_cursorIndexOfSubQuestion) && _cursor.isNull(_cursorIndexOfSubDescription) && _cursor.isNull(_cursorIndexOfSubMandatory) && _cursor.isNull(_cursorIndexOfSubAnswerOptions) && _cursor.isNull(_cursorIndexOfSubMultipleAnswersAllowed) && _cursor.isNull(_cursorIndexOfSubExplanation) && _cursor.isNull(_cursorIndexOfSubImageUrl) && _cursor.isNull(_cursorIndexOfSubTextAnswer) && _cursor.isNull(_cursorIndexOfSubMultipleChoiceAnswers) && _cursor.isNull(_cursorIndexOfSubImageUrl_1) && _cursor.isNull(_cursorIndexOfSubLastModified) && _cursor.isNull(_cursorIndexOfSubFileUrl) && _cursor.isNull(_cursorIndexOfSubFileName) && _cursor.isNull(_cursorIndexOfSubFileSize)) {
              _tmpSubQuestion = null;
            } else {
              final long _tmpId;
              _tmpId = _cursor.getLong(_cursorIndexOfSubQuestionId);
              final long _tmpCategoryId_1;
              // sub_category_id is read on its own and is not compared with the categoryId used in
              // the WHERE clause, so a Sub can carry a different category id from its question.
              _tmpCategoryId_1 = _cursor.getLong(_cursorIndexOfSubCategoryId);
              final Sub.QuestionType _tmpAnswerType_1;
              final int _tmp_7;
              _tmp_7 = _cursor.getInt(_cursorIndexOfSubAnswerType);
              _tmpAnswerType_1 = __converters.fromIntSub(_tmp_7);
              final String _tmpQuestion_1;
              if (_cursor.isNull(_cursorIndexOfSubQuestion)) {
                _tmpQuestion_1 = null;
              } else {
                _tmpQuestion_1 = _cursor.getString(_cursorIndexOfSubQuestion);
              }
              final String _tmpDescription_1;
              if (_cursor.isNull(_cursorIndexOfSubDescription)) {
                _tmpDescription_1 = null;
              } else {
                _tmpDescription_1 = _cursor.getString(_cursorIndexOfSubDescription);
              }
              final boolean _tmpMandatory_1;
              _tmpMandatory_1 = _cursor.getInt(_cursorIndexOfSubMandatory) != 0;
              final List<AnswerOption> _tmpAnswerOptions_1;
              final String _tmp_8;
              if (_cursor.isNull(_cursorIndexOfSubAnswerOptions)) {
                _tmp_8 = null;
              } else {
                _tmp_8 = _cursor.getString(_cursorIndexOfSubAnswerOptions);
              }
              _tmpAnswerOptions_1 = __converters.fromStringToListAnswerOption(_tmp_8);
              final Boolean _tmpMultipleAnswersAllowed_1;
              final Integer _tmp_9;
              if (_cursor.isNull(_cursorIndexOfSubMultipleAnswersAllowed)) {
                _tmp_9 = null;
              } else {
                _tmp_9 = _cursor.getInt(_cursorIndexOfSubMultipleAnswersAllowed);
              }
              _tmpMultipleAnswersAllowed_1 = _tmp_9 == null ? null : _tmp_9 != 0;
              final String _tmpExplanation_1;
              if (_cursor.isNull(_cursorIndexOfSubExplanation)) {
                _tmpExplanation_1 = null;
              } else {
                _tmpExplanation_1 = _cursor.getString(_cursorIndexOfSubExplanation);
              }
              final String _tmpImageUrl_2;
              if (_cursor.isNull(_cursorIndexOfSubImageUrl)) {
                _tmpImageUrl_2 = null;
              } else {
                _tmpImageUrl_2 = _cursor.getString(_cursorIndexOfSubImageUrl);
              }
              final SubAnswer _tmpAnswer_1;
              if (_cursor.isNull(_cursorIndexOfSubTextAnswer) && _cursor.isNull(_cursorIndexOfSubMultipleChoiceAnswers) && _cursor.isNull(_cursorIndexOfSubImageUrl_1) && _cursor.isNull(_cursorIndexOfSubLastModified) && _cursor.isNull(_cursorIndexOfSubFileUrl) && _cursor.isNull(_cursorIndexOfSubFileName) && _cursor.isNull(_cursorIndexOfSubFileSize)) {
                _tmpAnswer_1 = null;
              } else {
                final String _tmpTextAnswer_1;
                if (_cursor.isNull(_cursorIndexOfSubTextAnswer)) {
                  _tmpTextAnswer_1 = null;
                } else {
                  _tmpTextAnswer_1 = _cursor.getString(_cursorIndexOfSubTextAnswer);
                }
                final List<Long> _tmpMultipleChoiceAnswers_1;
                final String _tmp_10;
                if (_cursor.isNull(_cursorIndexOfSubMultipleChoiceAnswers)) {
                  _tmp_10 = null;
                } else {
                  _tmp_10 = _cursor.getString(_cursorIndexOfSubMultipleChoiceAnswers);
                }
                _tmpMultipleChoiceAnswers_1 = __converters.fromStringToListOfLongs(_tmp_10);
                final String _tmpImageUrl_3;
                if (_cursor.isNull(_cursorIndexOfSubImageUrl_1)) {
                  _tmpImageUrl_3 = null;
                } else {
                  _tmpImageUrl_3 = _cursor.getString(_cursorIndexOfSubImageUrl_1);
                }
                final Date _tmpLastModified_1;
                final Long _tmp_11;
                if (_cursor.isNull(_cursorIndexOfSubLastModified)) {
                  _tmp_11 = null;
                } else {
                  _tmp_11 = _cursor.getLong(_cursorIndexOfSubLastModified);
                }
                _tmpLastModified_1 = __converters.fromTimestamp(_tmp_11);
                final String _tmpFileUrl_1;
                if (_cursor.isNull(_cursorIndexOfSubFileUrl)) {
                  _tmpFileUrl_1 = null;
                } else {
                  _tmpFileUrl_1 = _cursor.getString(_cursorIndexOfSubFileUrl);
                }
                final String _tmpFileName_1;
                if (_cursor.isNull(_cursorIndexOfSubFileName)) {
                  _tmpFileName_1 = null;
                } else {
                  _tmpFileName_1 = _cursor.getString(_cursorIndexOfSubFileName);
                }
                final String _tmpFileSize_1;
                if (_cursor.isNull(_cursorIndexOfSubFileSize)) {
                  _tmpFileSize_1 = null;
                } else {
                  _tmpFileSize_1 = _cursor.getString(_cursorIndexOfSubFileSize);
                }
                _tmpAnswer_1 = new SubAnswer(_tmpTextAnswer_1,_tmpMultipleChoiceAnswers_1,_tmpImageUrl_3,_tmpLastModified_1,_tmpFileUrl_1,_tmpFileName_1,_tmpFileSize_1);
              }
              _tmpSubQuestion = new Sub(_tmpId,_tmpCategoryId_1,_tmpAnswerType_1,_tmpQuestion_1,_tmpDescription_1,_tmpMandatory_1,_tmpAnswerOptions_1,_tmpMultipleAnswersAllowed_1,_tmpAnswer_1,_tmpExplanation_1,_tmpImageUrl_2);
            }
            _item = new Question(_tmpQuestionId,_tmpCategoryId,_tmpAnswerType,_tmpIsGroup,_tmpQuestion,_tmpDescription,_tmpMandatory,_tmpAnswerOptions,_tmpMultipleAnswersAllowed,_tmpAnswer,_tmpExplanation,_tmpImageUrl,_tmpSubQuestion,_tmpSubAnswer,_tmpSequence,_tmpGroupQuestions);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Looks up one question by id, synchronously on the calling thread. It returns the question, or
   * null when no row has that id.
   */
  @Override
  public Question getQuestion(final long questionId) {
    final String _sql = "SELECT * from hr_form_question_table where question_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, questionId);
    // The check runs after binding but before the query, so a call that fails it throws before any
    // cursor is opened.
    __db.assertNotSuspendingTransaction();
    // Both the cursor and the statement are freed in the finally below, so an exception during
    // mapping still closes one and releases the other.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfQuestionId = CursorUtil.getColumnIndexOrThrow(_cursor, "question_id");
      final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "category_id");
      final int _cursorIndexOfAnswerType = CursorUtil.getColumnIndexOrThrow(_cursor, "answer_type");
      final int _cursorIndexOfIsGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "is_group");
      final int _cursorIndexOfQuestion = CursorUtil.getColumnIndexOrThrow(_cursor, "question");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfMandatory = CursorUtil.getColumnIndexOrThrow(_cursor, "mandatory");
      final int _cursorIndexOfAnswerOptions = CursorUtil.getColumnIndexOrThrow(_cursor, "answer_options");
      final int _cursorIndexOfMultipleAnswersAllowed = CursorUtil.getColumnIndexOrThrow(_cursor, "multiple_answers_allowed");
      final int _cursorIndexOfExplanation = CursorUtil.getColumnIndexOrThrow(_cursor, "explanation");
      final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUrl");
      final int _cursorIndexOfSubAnswer = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_answer");
      final int _cursorIndexOfSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence");
      final int _cursorIndexOfGroupQuestions = CursorUtil.getColumnIndexOrThrow(_cursor, "group_questions");
      final int _cursorIndexOfTextAnswer = CursorUtil.getColumnIndexOrThrow(_cursor, "text_answer");
      final int _cursorIndexOfMultipleChoiceAnswers = CursorUtil.getColumnIndexOrThrow(_cursor, "multiple_choice_answer");
      final int _cursorIndexOfImageUrl_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "image_url");
      final int _cursorIndexOfLastModified = CursorUtil.getColumnIndexOrThrow(_cursor, "last_modified");
      final int _cursorIndexOfFileUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "file_url");
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "file_name");
      final int _cursorIndexOfFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "file_size");
      final int _cursorIndexOfSubQuestionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_question_id");
      final int _cursorIndexOfSubCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_category_id");
      final int _cursorIndexOfSubAnswerType = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_answer_type");
      final int _cursorIndexOfSubQuestion = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_question");
      final int _cursorIndexOfSubDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_description");
      final int _cursorIndexOfSubMandatory = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_mandatory");
      final int _cursorIndexOfSubAnswerOptions = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_answer_options");
      final int _cursorIndexOfSubMultipleAnswersAllowed = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_multiple_answers_allowed");
      final int _cursorIndexOfSubExplanation = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_explanation");
      final int _cursorIndexOfSubImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_imageUrl");
      final int _cursorIndexOfSubTextAnswer = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_text_answer");
      final int _cursorIndexOfSubMultipleChoiceAnswers = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_multiple_choice_answer");
      final int _cursorIndexOfSubImageUrl_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_image_url");
      final int _cursorIndexOfSubLastModified = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_last_modified");
      final int _cursorIndexOfSubFileUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_file_url");
      final int _cursorIndexOfSubFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_file_name");
      final int _cursorIndexOfSubFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_file_size");
      final Question _result;
      // Only the first row the cursor returns is mapped, and any further matching rows are
      // ignored. When the cursor is empty the method returns null rather than throwing.
      if (_cursor.moveToFirst()) {
        final long _tmpQuestionId;
        _tmpQuestionId = _cursor.getLong(_cursorIndexOfQuestionId);
        final long _tmpCategoryId;
        _tmpCategoryId = _cursor.getLong(_cursorIndexOfCategoryId);
        final Question.QuestionType _tmpAnswerType;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfAnswerType);
        _tmpAnswerType = __converters.fromInt(_tmp);
        final Boolean _tmpIsGroup;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfIsGroup)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfIsGroup);
        }
        _tmpIsGroup = _tmp_1 == null ? null : _tmp_1 != 0;
        final String _tmpQuestion;
        if (_cursor.isNull(_cursorIndexOfQuestion)) {
          _tmpQuestion = null;
        } else {
          _tmpQuestion = _cursor.getString(_cursorIndexOfQuestion);
        }
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        final boolean _tmpMandatory;
        _tmpMandatory = _cursor.getInt(_cursorIndexOfMandatory) != 0;
        final List<AnswerOption> _tmpAnswerOptions;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfAnswerOptions)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfAnswerOptions);
        }
        _tmpAnswerOptions = __converters.fromStringToListAnswerOption(_tmp_2);
        final Boolean _tmpMultipleAnswersAllowed;
        final Integer _tmp_3;
        if (_cursor.isNull(_cursorIndexOfMultipleAnswersAllowed)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getInt(_cursorIndexOfMultipleAnswersAllowed);
        }
        _tmpMultipleAnswersAllowed = _tmp_3 == null ? null : _tmp_3 != 0;
        final String _tmpExplanation;
        if (_cursor.isNull(_cursorIndexOfExplanation)) {
          _tmpExplanation = null;
        } else {
          _tmpExplanation = _cursor.getString(_cursorIndexOfExplanation);
        }
        final String _tmpImageUrl;
        if (_cursor.isNull(_cursorIndexOfImageUrl)) {
          _tmpImageUrl = null;
        } else {
          _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
        }
        final String _tmpSubAnswer;
        if (_cursor.isNull(_cursorIndexOfSubAnswer)) {
          _tmpSubAnswer = null;
        } else {
          _tmpSubAnswer = _cursor.getString(_cursorIndexOfSubAnswer);
        }
        final int _tmpSequence;
        _tmpSequence = _cursor.getInt(_cursorIndexOfSequence);
        final List<GroupQuestion> _tmpGroupQuestions;
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfGroupQuestions)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfGroupQuestions);
        }
        _tmpGroupQuestions = __converters.toStringToGroupQuestion(_tmp_4);
        final Answer _tmpAnswer;
        if (_cursor.isNull(_cursorIndexOfTextAnswer) && _cursor.isNull(_cursorIndexOfMultipleChoiceAnswers) && _cursor.isNull(_cursorIndexOfImageUrl_1) && _cursor.isNull(_cursorIndexOfLastModified) && _cursor.isNull(_cursorIndexOfFileUrl) && _cursor.isNull(_cursorIndexOfFileName) && _cursor.isNull(_cursorIndexOfFileSize)) {
          _tmpAnswer = null;
        } else {
          final String _tmpTextAnswer;
          if (_cursor.isNull(_cursorIndexOfTextAnswer)) {
            _tmpTextAnswer = null;
          } else {
            _tmpTextAnswer = _cursor.getString(_cursorIndexOfTextAnswer);
          }
          final List<Long> _tmpMultipleChoiceAnswers;
          final String _tmp_5;
          if (_cursor.isNull(_cursorIndexOfMultipleChoiceAnswers)) {
            _tmp_5 = null;
          } else {
            _tmp_5 = _cursor.getString(_cursorIndexOfMultipleChoiceAnswers);
          }
          _tmpMultipleChoiceAnswers = __converters.fromStringToListOfLongs(_tmp_5);
          final String _tmpImageUrl_1;
          if (_cursor.isNull(_cursorIndexOfImageUrl_1)) {
            _tmpImageUrl_1 = null;
          } else {
            _tmpImageUrl_1 = _cursor.getString(_cursorIndexOfImageUrl_1);
          }
          final Date _tmpLastModified;
          final Long _tmp_6;
          if (_cursor.isNull(_cursorIndexOfLastModified)) {
            _tmp_6 = null;
          } else {
            _tmp_6 = _cursor.getLong(_cursorIndexOfLastModified);
          }
          _tmpLastModified = __converters.fromTimestamp(_tmp_6);
          final String _tmpFileUrl;
          if (_cursor.isNull(_cursorIndexOfFileUrl)) {
            _tmpFileUrl = null;
          } else {
            _tmpFileUrl = _cursor.getString(_cursorIndexOfFileUrl);
          }
          final String _tmpFileName;
          if (_cursor.isNull(_cursorIndexOfFileName)) {
            _tmpFileName = null;
          } else {
            _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
          }
          final String _tmpFileSize;
          if (_cursor.isNull(_cursorIndexOfFileSize)) {
            _tmpFileSize = null;
          } else {
            _tmpFileSize = _cursor.getString(_cursorIndexOfFileSize);
          }
          _tmpAnswer = new Answer(_tmpTextAnswer,_tmpMultipleChoiceAnswers,_tmpImageUrl_1,_tmpLastModified,_tmpFileUrl,_tmpFileName,_tmpFileSize);
        }
        final Sub _tmpSubQuestion;
        // This is the same seventeen-column NULL test as in the list readers. A question read here
        // and the same question read through getAllQuestions come back with matching Sub objects.
        if (_cursor.isNull(_cursorIndexOfSubQuestionId) && _cursor.isNull(_cursorIndexOfSubCategoryId) && _cursor.isNull(_cursorIndexOfSubAnswerType) && _cursor.isNull(_cursorIndexOfSubQuestion) && _cursor.isNull(_cursorIndexOfSubDescription) && _cursor.isNull(_cursorIndexOfSubMandatory) && _cursor.isNull(_cursorIndexOfSubAnswerOptions) && _cursor.isNull(_cursorIndexOfSubMultipleAnswersAllowed) && _cursor.isNull(_cursorIndexOfSubExplanation) && _cursor.isNull(_cursorIndexOfSubImageUrl) && _cursor.isNull(_cursorIndexOfSubTextAnswer) && _cursor.isNull(_cursorIndexOfSubMultipleChoiceAnswers) && _cursor.isNull(_cursorIndexOfSubImageUrl_1) && _cursor.isNull(_cursorIndexOfSubLastModified) && _cursor.isNull(_cursorIndexOfSubFileUrl) && _cursor.isNull(_cursorIndexOfSubFileName) && _cursor.isNull(_cursorIndexOfSubFileSize)) {
          _tmpSubQuestion = null;
        } else {
          final long _tmpId;
          _tmpId = _cursor.getLong(_cursorIndexOfSubQuestionId);
          final long _tmpCategoryId_1;
          _tmpCategoryId_1 = _cursor.getLong(_cursorIndexOfSubCategoryId);
          final Sub.QuestionType _tmpAnswerType_1;
          final int _tmp_7;
          _tmp_7 = _cursor.getInt(_cursorIndexOfSubAnswerType);
          _tmpAnswerType_1 = __converters.fromIntSub(_tmp_7);
          final String _tmpQuestion_1;
          if (_cursor.isNull(_cursorIndexOfSubQuestion)) {
            _tmpQuestion_1 = null;
          } else {
            _tmpQuestion_1 = _cursor.getString(_cursorIndexOfSubQuestion);
          }
          final String _tmpDescription_1;
          if (_cursor.isNull(_cursorIndexOfSubDescription)) {
            _tmpDescription_1 = null;
          } else {
            _tmpDescription_1 = _cursor.getString(_cursorIndexOfSubDescription);
          }
          final boolean _tmpMandatory_1;
          _tmpMandatory_1 = _cursor.getInt(_cursorIndexOfSubMandatory) != 0;
          final List<AnswerOption> _tmpAnswerOptions_1;
          final String _tmp_8;
          if (_cursor.isNull(_cursorIndexOfSubAnswerOptions)) {
            _tmp_8 = null;
          } else {
            _tmp_8 = _cursor.getString(_cursorIndexOfSubAnswerOptions);
          }
          _tmpAnswerOptions_1 = __converters.fromStringToListAnswerOption(_tmp_8);
          final Boolean _tmpMultipleAnswersAllowed_1;
          final Integer _tmp_9;
          if (_cursor.isNull(_cursorIndexOfSubMultipleAnswersAllowed)) {
            _tmp_9 = null;
          } else {
            _tmp_9 = _cursor.getInt(_cursorIndexOfSubMultipleAnswersAllowed);
          }
          _tmpMultipleAnswersAllowed_1 = _tmp_9 == null ? null : _tmp_9 != 0;
          final String _tmpExplanation_1;
          if (_cursor.isNull(_cursorIndexOfSubExplanation)) {
            _tmpExplanation_1 = null;
          } else {
            _tmpExplanation_1 = _cursor.getString(_cursorIndexOfSubExplanation);
          }
          final String _tmpImageUrl_2;
          if (_cursor.isNull(_cursorIndexOfSubImageUrl)) {
            _tmpImageUrl_2 = null;
          } else {
            _tmpImageUrl_2 = _cursor.getString(_cursorIndexOfSubImageUrl);
          }
          final SubAnswer _tmpAnswer_1;
          if (_cursor.isNull(_cursorIndexOfSubTextAnswer) && _cursor.isNull(_cursorIndexOfSubMultipleChoiceAnswers) && _cursor.isNull(_cursorIndexOfSubImageUrl_1) && _cursor.isNull(_cursorIndexOfSubLastModified) && _cursor.isNull(_cursorIndexOfSubFileUrl) && _cursor.isNull(_cursorIndexOfSubFileName) && _cursor.isNull(_cursorIndexOfSubFileSize)) {
            _tmpAnswer_1 = null;
          } else {
            final String _tmpTextAnswer_1;
            if (_cursor.isNull(_cursorIndexOfSubTextAnswer)) {
              _tmpTextAnswer_1 = null;
            } else {
              _tmpTextAnswer_1 = _cursor.getString(_cursorIndexOfSubTextAnswer);
            }
            final List<Long> _tmpMultipleChoiceAnswers_1;
            final String _tmp_10;
            if (_cursor.isNull(_cursorIndexOfSubMultipleChoiceAnswers)) {
              _tmp_10 = null;
            } else {
              _tmp_10 = _cursor.getString(_cursorIndexOfSubMultipleChoiceAnswers);
            }
            _tmpMultipleChoiceAnswers_1 = __converters.fromStringToListOfLongs(_tmp_10);
            final String _tmpImageUrl_3;
            if (_cursor.isNull(_cursorIndexOfSubImageUrl_1)) {
              _tmpImageUrl_3 = null;
            } else {
              _tmpImageUrl_3 = _cursor.getString(_cursorIndexOfSubImageUrl_1);
            }
            final Date _tmpLastModified_1;
            final Long _tmp_11;
            if (_cursor.isNull(_cursorIndexOfSubLastModified)) {
              _tmp_11 = null;
            } else {
              _tmp_11 = _cursor.getLong(_cursorIndexOfSubLastModified);
            }
            _tmpLastModified_1 = __converters.fromTimestamp(_tmp_11);
            final String _tmpFileUrl_1;
            if (_cursor.isNull(_cursorIndexOfSubFileUrl)) {
              _tmpFileUrl_1 = null;
            } else {
              _tmpFileUrl_1 = _cursor.getString(_cursorIndexOfSubFileUrl);
            }
            final String _tmpFileName_1;
            if (_cursor.isNull(_cursorIndexOfSubFileName)) {
              _tmpFileName_1 = null;
            } else {
              _tmpFileName_1 = _cursor.getString(_cursorIndexOfSubFileName);
            }
            final String _tmpFileSize_1;
            if (_cursor.isNull(_cursorIndexOfSubFileSize)) {
              _tmpFileSize_1 = null;
            } else {
              _tmpFileSize_1 = _cursor.getString(_cursorIndexOfSubFileSize);
            }
            _tmpAnswer_1 = new SubAnswer(_tmpTextAnswer_1,_tmpMultipleChoiceAnswers_1,_tmpImageUrl_3,_tmpLastModified_1,_tmpFileUrl_1,_tmpFileName_1,_tmpFileSize_1);
          }
          _tmpSubQuestion = new Sub(_tmpId,_tmpCategoryId_1,_tmpAnswerType_1,_tmpQuestion_1,_tmpDescription_1,_tmpMandatory_1,_tmpAnswerOptions_1,_tmpMultipleAnswersAllowed_1,_tmpAnswer_1,_tmpExplanation_1,_tmpImageUrl_2);
        }
        _result = new Question(_tmpQuestionId,_tmpCategoryId,_tmpAnswerType,_tmpIsGroup,_tmpQuestion,_tmpDescription,_tmpMandatory,_tmpAnswerOptions,_tmpMultipleAnswersAllowed,_tmpAnswer,_tmpExplanation,_tmpImageUrl,_tmpSubQuestion,_tmpSubAnswer,_tmpSequence,_tmpGroupQuestions);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // Here the statement goes to release in the same finally, after the cursor is closed, because
      // nothing keeps using it once this method returns.
      _statement.release();
    }
  }

  /**
   * Inserts or replaces one category inside its own transaction and returns the row id that
   * insertAndReturnId reports.
   */
  @Override
  public long insert(final Category category) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The 0 is only a starting value. insertAndReturnId either returns a row id, which replaces
      // it, or throws; in that case the transaction ends without setTransactionSuccessful and
      // nothing is returned.
      long _result = 0;
      final long _result_1 = __insertionAdapterOfCategory.insertAndReturnId(category);
      _result = _result_1;
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Takes the same steps for a question. All thirty-eight columns are written by one statement, so
   * the Answer and Sub are stored together with the question or not at all.
   */
  @Override
  public long insert(final Question question) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = 0;
      final long _result_1 = __insertionAdapterOfQuestion.insertAndReturnId(question);
      _result = _result_1;
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Deletes every category whose id is not in the list. For ids [3, 8] the SQL becomes DELETE FROM
   * hr_form_category_table WHERE id NOT IN (?,?) with 3 and 8 bound at positions 1 and 2, so only
   * categories 3 and 8 remain.
   */
  @Override
  public void removeOldCategoriesNotIncluded(final List<Long> ids) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM hr_form_category_table WHERE id NOT IN (");
    // The number of placeholders equals the list size, so the SQL text changes with each list
    // length. That is why the statement is compiled on each call instead of being shared like the
    // delete-all ones. An empty list gives NOT IN (), which SQLite accepts and treats as true for
    // every row, so all categories are deleted.
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") ");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (Long _item : ids) {
      // A null id is bound as NULL. Under SQL's NOT IN rules, a NULL in the list makes the test
      // false or NULL for every row, so no row is deleted at all.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // The arguments are bound before the transaction opens; only the execution through executeUpdateDelete runs
    // inside it.
    __db.beginTransaction();
    try {
      // The count returned by executeUpdateDelete is dropped, so the caller is not told how many
      // categories were removed.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Deletes, within one category, the questions whose ids are not listed. For categoryId 4 and ids
   * [10, 11], 4 goes to position 1 and 10 and 11 to positions 2 and 3. Only questions 10 and 11
   * remain in category 4, and other categories are untouched.
   */
  @Override
  public void removeOldQuestionsFromCategoryNotIncluded(final long categoryId, final List<Long> ids) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM hr_form_question_table WHERE category_id = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND question_id NOT IN (");
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") ");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, categoryId);
    // The list placeholders start at 2 because position 1 already holds the category id from the
    // category_id = ? part of the SQL.
    _argIndex = 2;
    for (Long _item : ids) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Deletes every question whose category_id is not in the list, whatever its question_id. Given
   * the same list as removeOldCategoriesNotIncluded, it keeps questions only for the categories
   * that call keeps. The empty-list and null-id cases behave as described for that method.
   */
  @Override
  public void removeQuestionsFromNotIncludedCategory(final List<Long> ids) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM hr_form_question_table WHERE category_id NOT IN (");
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") ");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (Long _item : ids) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Rewrites the stored row for the question's id inside its own transaction. When no row has that
   * id, nothing changes and no error is raised.
   */
  @Override
  public void update(final Question question) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle runs the update adapter's bind and then the UPDATE, and the count it returns is
      // discarded.
      __updateAdapterOfQuestion.handle(question);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Runs HrFormDao.DefaultImpls.upsert with this DAO inside one transaction. Database calls it
   * makes through this instance commit together when it returns normally and are rolled back if it
   * throws. Unlike the other write methods, it does not call assertNotSuspendingTransaction first.
   */
  @Override
  public void upsert(final Question question) {
    __db.beginTransaction();
    try {
      HrFormDao.DefaultImpls.upsert(this, question);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Returns an empty list. The Converters instance this class uses is created by its own field
   * initializer.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
