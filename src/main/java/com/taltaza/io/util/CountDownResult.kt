/*
 * Immutable value holding day, hour and minute counts plus total milliseconds.
 */
package com.taltaza.io.util

data class CountDownResult(
    val days: Int,
    val hours: Int,
    val minutes: Int,
    val totalMillis: Long
)
