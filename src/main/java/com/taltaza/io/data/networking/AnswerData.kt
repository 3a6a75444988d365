/*
 * Moshi maps this object's "answer_data" JSON key to the HrFormAnswer list.
 */
package com.taltaza.io.data.networking

import com.squareup.moshi.Json
import com.taltaza.io.models.HrFormAnswer

data class AnswerData(
        @Json(name = "answer_data")
        val answerData: List<HrFormAnswer>
)
