package com.taltaza.io.views.fragments.pages

/**
 * Listener for selecting a tag on the glossary view
 */
interface GlossaryTagListener {
    /**
     * Events for Tag interaction
     */
    fun onClick(text: String)
}
