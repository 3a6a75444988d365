/*
 * Room access to stored HR form questions and categories, with reactive reads and blocking writes.
 * upsert combines getQuestion, insert and update so that a refreshed question keeps whichever
 * answer has the newer lastModified. The remove* queries delete rows whose ids are missing from a
 * given id list.
 */
package com.taltaza.io.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.taltaza.io.data.db.models.hr_form.Category
import com.taltaza.io.data.db.models.hr_form.Question
import java.util.Date
import io.reactivex.Flowable
import io.reactivex.Single

@Dao
interface HrFormDao {

    @Query("SELECT * FROM hr_forms_question")
    fun getAllQuestions(): Flowable<List<Question>>

    @Query("SELECT * FROM hr_forms_question WHERE id=:questionId")
    fun getQuestion(questionId: Long): Question

    /**
     * Questions of one category come out sorted by displayOrder, smallest first.
     */
    @Query("SELECT * FROM hr_forms_question WHERE localCategoryId=:categoryId ORDER BY displayOrder ASC")
    fun getCategoryQuestions(categoryId: Long): Single<List<Question>>

    @Query("SELECT * FROM hr_forms_question")
    fun getAllQuestionsSingle(): Single<List<Question>>

    @Query("SELECT * FROM hr_forms_category")
    fun getAllCategories(): Flowable<List<Category>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(question: Question): Long

    @Update
    fun update(question: Question)

    /**
     * Unlike the question insert, this sets no conflict strategy, so Room's default aborts when
     * the id already exists.
     */
    @Insert
    fun insert(category: Category): Long

    @Query("DELETE from hr_forms_question")
    fun deleteAllQuestions(): Int

    @Query("DELETE from hr_forms_category")
    fun deleteAllCategories(): Int

    @Query("DELETE from hr_forms_question WHERE localCategoryId NOT IN (:categories)")
    fun removeQuestionsFromNotIncludedCategory(categories: List<Long>)

    /**
     * Only rows of the given category are deleted, so questions in other categories stay.
     */
    @Query("DELETE from hr_forms_question WHERE id NOT IN (:includedQuestions) AND localCategoryId=:categoryId")
    fun removeOldQuestionsFromCategoryNotIncluded(categoryId: Long, includedQuestions: List<Long>)

    @Query("DELETE from hr_forms_category WHERE id NOT IN (:categoriesIds)")
    fun removeOldCategoriesNotIncluded(categoriesIds: List<Long>)

    // Keeps the stored answer unless the incoming answer was modified later
    fun upsert(updatedQuestion: Question) {
        val question = getQuestion(updatedQuestion.id)
        if (question == null) insert(updatedQuestion)
        else {
            // A missing answer or timestamp counts as epoch 0. For example, stored 0 against
            // incoming 5000 ms writes the incoming answer, while equal times keep the stored
            // answer because after is strict.
            val dbLastModified = question.answer?.lastModified ?: Date(0)
            val updateLastModified = updatedQuestion.answer?.lastModified ?: Date(0)
            if (updateLastModified.after(dbLastModified)) {
                update(updatedQuestion)
            } else {
                update(updatedQuestion.copy(answer = question.answer))
            }
        }
    }

}
