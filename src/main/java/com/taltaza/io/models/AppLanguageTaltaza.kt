/*
 * Describes one language option; selected defaults to false and flagDrawable may be null.
 */
package com.taltaza.io.models

data class AppLanguageTaltaza(
    val code: String,
    val name: String,
    val selected: Boolean = false,
    val flagDrawable: Int?
)
