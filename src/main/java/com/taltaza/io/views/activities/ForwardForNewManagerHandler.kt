/*
 * Handles the result of a forward or assign request for NewHireManageInviteActivity. On data it
 * shows a success toast and clears the view model's loading flag; otherwise it shows the server
 * error message or a generic one. The loader is hidden in both cases.
 */
package com.taltaza.io.views.activities

import android.view.View
import android.widget.Toast
import com.taltaza.io.R
import com.taltaza.io.models.Response
import com.taltaza.io.views.widgets.LottieView
import okhttp3.ResponseBody

internal class ForwardForNewManagerHandler(private val eventType: String, private val activity: NewHireManageInviteActivity) :
    (Response<ResponseBody>) -> Unit {
    override fun invoke(result: Response<ResponseBody>) {
        if (result.data != null) {
            Toast.makeText(
                activity,
                activity.getString(if (eventType == "forward") R.string.successfully_forwarded else R.string.successfully_assigned),
                Toast.LENGTH_SHORT
            ).show()

            activity.viewModel.loading.value = false
        } else {
            Toast.makeText(
                activity,
                result.error?.message ?: activity.getString(R.string.error_occurred),
                Toast.LENGTH_SHORT
            ).show()
        }

        activity.findViewById<LottieView>(R.id.loadingProgressManageInvite)?.visibility =
            View.INVISIBLE
    }

}
