package com.taltaza.io.data.networking

import c4.g_2
import com.taltaza.io.models.HrFormAnswer

data class AnswerData(
        @g_2(name = "answer_data")
        val answerData: List<HrFormAnswer>
)
