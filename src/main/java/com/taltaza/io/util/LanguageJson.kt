/*
 * Holds one language entry: its code, display name and flag icon.
 */
package com.taltaza.io.util

data class LanguageJson(
    val code: String,
    val name: String,
    val flag_icon: String,
)
