package com.taltaza.io.views.activities

import com.taltaza.io.models.Page

/**
 * Score methods hand their result to a completion callback rather than returning it, so
 * implementations may deliver it later.
 */
interface PageControllerInterface {
    /**
     * Handles the answer given on the page
     */
    fun handleAnswer(updatedPage: Page)

    /**
     * Moves to the next page
     */
    fun moveToNextPage(updatedPage: Page)

    /**
     * Shows feedback for the page
     */
    fun showFeedback(updatedPage: Page, updateTime: String?)

    /**
     * Updates the page status
     */
    fun updatePage(updatedPage: Page)

    /**
     * Calculates the score and passes it to completion.
     */
    fun calculateScore(completion: (score: Int) -> Unit)

    /**
     * Calculates the score in percentage and passes it to completion.
     */
    fun calculateScoreInPercentage(completion: ((score: Int) -> Unit))

    /**
     * Calculates the score as a value and passes it to completion.
     */
    fun calculateScoreInValue(completion: (score: Int) -> Unit)
}
