/*
 * Maps Int codes to SortBy constants; fromInt returns null for unknown codes such as 2.
 */
package com.taltaza.io.models

enum class SortBy(val type: Int) {
    LowPerformance(0),
    HighPerformance(1);

    companion object {
        private val map = SortBy.values().associateBy(SortBy::type);
        fun fromInt(type: Int): SortBy? = map[type]
    }
}
