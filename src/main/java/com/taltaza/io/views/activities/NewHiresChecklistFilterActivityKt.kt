/*
 * Holds the intent extra key that carries the selected new-hire ids.
 */
package com.taltaza.io.views.activities

const val ARGSELECTEDNEWHIRES = "selectednewhires"
