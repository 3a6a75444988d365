/*
 * Scores a password from 0 to 5, one point each for an uppercase letter, lowercase letter, digit,
 * symbol and length of at least 12 when strong, else 8.
 */
package com.taltaza.io.util

fun isStrongPassword(
    pass: String, needsToBeStrong: Boolean
): Int {

    val stringLength = if (needsToBeStrong) 12 else 8
    var score = 0

    if (pass.matches(".*[A-Z].*".toRegex())) {
        score++
    }
    if (pass.matches(".*[a-z].*".toRegex())) {
        score++
    }
    if (pass.matches(".*\\d.*".toRegex())) {
        score++
    }
    // When not strong the symbol point is free, so "abcdefgh" scores 3.
    if (!needsToBeStrong || pass.matches(".*?[`~!@#$%^&*()\\-_=+\\\\|\\[{\\]};:'\",<.>/?].*".toRegex())) {
        score++
    }

    if (pass.length >= stringLength) {
        score++
    }

    return score
}
