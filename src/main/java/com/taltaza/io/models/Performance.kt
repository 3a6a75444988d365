/*
 * Maps integer codes to performance levels, and fromInt gives null for unknown codes.
 */
package com.taltaza.io.models

enum class Performance(val type: Int) {
    Any(0),
    NeedAttention(1),
    Inactive(2),
    Excellent(3);

    companion object {
        private val map = values().associateBy { it.type }
        fun fromInt(type: Int) = map[type]
    }
}
