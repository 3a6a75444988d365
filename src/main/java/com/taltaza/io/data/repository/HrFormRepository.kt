package com.taltaza.io.data.repository

import com.taltaza.io.data.db.models.StringFromApi
import com.taltaza.io.data.db.models.hr_form.Category
import com.taltaza.io.data.db.models.hr_form.Question

import s4.b_2
import s4.h_2
import s4.s_2

interface HrFormRepository {
    fun saveQuestion(question: Question): b_2
    fun getQuestions(): s_2<List<Question>>
    fun getSubmitPageStrings(): s_2<List<StringFromApi>>
    fun submitForm() : b_2
    /**
     * Unlike the other members, this returns nothing, so callers get no result or completion to
     * observe.
     */
    fun updateCategory(categoryId: Long)
    fun getHrForm(courseId: Long): h_2<List<Category>>
    fun deleteAll(): b_2
}
