/*
 * JSON response wrapper that carries the list of available languages.
 */
package com.taltaza.io.models

data class LanguageResponse(
    val languages: List<LanguageTaltaza>
)
