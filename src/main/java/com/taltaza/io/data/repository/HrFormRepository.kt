/*
 * Declares local storage and submission of HR form questions using RxJava types: Completable for
 * writes and submission, Single for one-off reads, and Flowable for a course's categories, which
 * can emit more than once.
 */
package com.taltaza.io.data.repository

import com.taltaza.io.data.db.models.StringFromApi
import com.taltaza.io.data.db.models.hr_form.Category
import com.taltaza.io.data.db.models.hr_form.Question

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single

interface HrFormRepository {
    fun saveQuestion(question: Question): Completable
    fun getQuestions(): Single<List<Question>>
    fun getSubmitPageStrings(): Single<List<StringFromApi>>
    fun submitForm() : Completable
    fun updateCategory(categoryId: Long)
    fun getHrForm(courseId: Long): Flowable<List<Category>>
    fun deleteAll(): Completable
}
