/*
 * No-argument callback that makes the buttonBar view visible, if it is found, and then asks
 * PagesActivity to show its button bar.
 */
package com.taltaza.io.views.activities

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.taltaza.io.R

internal class PagesActivityLoadData4Show(private val activity: PagesActivity) : () -> Unit {
    override fun invoke() {
        activity.findViewById<ConstraintLayout>(R.id.buttonBar)?.visibility = View.VISIBLE
        activity.showHideButtonBar(true)
    }
}
