/*
 * Callback that shows its no-result text for true and hides it for false.
 */
package com.taltaza.io.views.activities

import android.view.View
import android.widget.TextView

internal class NoResultVisibilityHandler(private val noResultTv: TextView) :
    (Boolean?) -> Unit {
    override fun invoke(result: Boolean?) {
        // A null result leaves the visibility unchanged.
        result?.let { isResultShown ->
            if (isResultShown) {
                noResultTv.visibility = View.VISIBLE
            } else {
                noResultTv.visibility = View.GONE
            }
        }
    }
}
