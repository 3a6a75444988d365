/*
 * Builds localized text for how many days ago a new hire was assigned, opens the dialogs for
 * forwarding or assigning a new hire, and checks invite form input. Both dialogs are shown on the
 * activity's support fragment manager under the same tag, "forward_newhire_dialog".
 */
package com.taltaza.io.util

import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.taltaza.io.R
import com.taltaza.io.models.NewHire
import com.taltaza.io.views.fragments.ForwardNewHireDialogFragment
import com.taltaza.io.views.fragments.ManageForwardAndAssignDialogFragment
import java.util.Date

fun getAssignedDaysText(ctx: Context, date: Date): String {
    val daysAgo = getDaysFromDate(date)
    // Only the exact string "0" selects the today message; any other value from getDaysFromDate
    // fills the format placeholder, so "3" gives the days text for three.
    return when {
        daysAgo == "0" -> ctx.getString(R.string.assigned_today)
        else -> String.format(ctx.getString(R.string.assigned_when_newhire_days), daysAgo)
    }
}

fun getAssignedDaysTextWithoutLabel(ctx: Context, date: Date): String {
    val daysAgo = getDaysFromDate(date)
    return when {
        daysAgo == "0" -> ctx.getString(R.string.new_hire_today)
        else -> "$daysAgo ${ctx.getString(R.string.new_hire_days_ago)}"
    }
}

fun showFindManagerDialogFragment(newHire: NewHire, eventType: String, fragmentActivity: FragmentActivity) {
    val fm = fragmentActivity.supportFragmentManager
    ForwardNewHireDialogFragment.newInstance(
        newHire.fullName(), newHire.imageUrl, newHire.id,
        eventType
    )
        .show(fm, "forward_newhire_dialog")
}

fun showManageForwardAndAssignDialogFragment(
    newHire: NewHire,
    eventType: String,
    fragmentActivity: FragmentActivity
) {
    val fm = fragmentActivity.supportFragmentManager
    ManageForwardAndAssignDialogFragment.newInstance(
        newHire.fullName(), newHire.imageUrl, newHire.id,
        eventType, newHire
    ).show(fm, "forward_newhire_dialog")
}

fun validateInputsFields(
    email: String,
    firstName: String,
    lastName: String
): Boolean {
    // Checks run in order and stop at the first failure, so isEmailValid runs only once all three
    // fields are non-empty; whitespace-only names still pass.
    return firstName.isNotEmpty()
            && lastName.isNotEmpty()
            && email.isNotEmpty()
            && isEmailValid(email)
}

/**
 * The receiver form would otherwise compile to the same JVM signature as the two-argument function
 * above, so it needs its own JvmName.
 */
@JvmName("getAssignedDaysTextWithoutLabelReceiver")
fun Context.getAssignedDaysTextWithoutLabel(date: Date): String = getAssignedDaysTextWithoutLabel(this, date)
