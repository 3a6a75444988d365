/*
 * Maps each start-date filter choice to a fixed integer code and back.
 */
package com.taltaza.io.models

/**
 * Filter option specifying the search intervals
 */
enum class StartDate(val type: Int) {
    Any(0),
    Today(1),
    Tomorrow(2),
    ComingSevenDays(3),
    ComingThirtyDays(4);

    companion object {
        private val map = StartDate.values().associateBy(StartDate::type)
        /**
         * Unknown codes, such as 5, give null.
         */
        fun fromInt(value: Int) = map[value]
    }
}
