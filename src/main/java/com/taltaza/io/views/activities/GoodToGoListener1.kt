/*
 * Ignores the passed string and calls goodToGoForForward on the activity each time it is invoked.
 */
package com.taltaza.io.views.activities

internal class GoodToGoListener1(
    private val activity: NewHireManageInviteActivity
) :
    (String) -> Unit {
    override fun invoke(it: String) {
        activity.goodToGoForForward()
    }
}
