/*
 * Maps integer codes to answer outcomes.
 */
package com.taltaza.io.models

enum class AnswerState(val type: Int) {
    Correct(1),
    InCorrect(2),
    None(3);

    companion object {
        private val map = AnswerState.values().associateBy(AnswerState::type)
        /**
         * Returns null for any unmapped code, for example fromInt(4).
         */
        fun fromInt(type: Int) = map[type]
    }
}
