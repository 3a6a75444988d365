/*
 * No-argument callback that hides the PagesActivity button bar when invoked.
 */
package com.taltaza.io.views.activities

internal class PagesActivityLoadData4Hide(private val activity: PagesActivity) : () -> Unit {
    override fun invoke() {
        activity.showHideButtonBar(false)
    }
}
