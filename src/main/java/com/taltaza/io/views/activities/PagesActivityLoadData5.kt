/*
 * Single shared Boolean callback that ignores its argument and does nothing.
 */
package com.taltaza.io.views.activities

internal object PagesActivityLoadData5 : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
    }

}
