package com.taltaza.io.data.db.models.hr_form

/**
 * A stored HR form category. questions is not stored with it; getHrForm attaches the category's
 * questions when it reads them.
 */
data class Category(
    var id: Long = 0,
    var title: String = "",
    var description: String = "",
    var startDescription: String = "",
    var endDescription: String = "",
    var sequence: Int = 0,
    var questions: List<Question>? = null
)
