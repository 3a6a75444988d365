/*
 * Declares openSJourneyScreen, the single method that implementers must provide.
 */
package com.taltaza.io.views.activities

interface CheckinInterface {
    fun openSJourneyScreen()
}
