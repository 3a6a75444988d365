/*
 * Handles a forward or assign request made for a chosen manager. Success shows a toast worded by
 * eventType, clears loading and the selected manager, and disables the confirm button. Failure
 * shows the error message or a generic one. The loader is hidden either way.
 */
package com.taltaza.io.views.activities

import android.view.View
import android.widget.Button
import android.widget.Toast
import com.taltaza.io.R
import com.taltaza.io.models.Response
import com.taltaza.io.views.widgets.LottieView
import okhttp3.ResponseBody

internal class ForwardForSelectedMangerHandler(
    private val eventType: String,
    private val activity: NewHireManageInviteActivity
) :
    (Response<ResponseBody>) -> Unit {
    override fun invoke(result: Response<ResponseBody>) {
        if (result.data != null) {
            Toast.makeText(
                activity,
                activity.getString(if (eventType == "forward") R.string.successfully_forwarded else R.string.successfully_assigned),
                Toast.LENGTH_SHORT
            ).show()
            activity.viewModel.loading.value = false
            // The selection is cleared and confirmBtn disabled only on success, so after an error
            // the chosen manager stays set and the button keeps its state.
            activity.viewModel.selectedManager.value = null
            activity.findViewById<Button>(R.id.confirmBtn)?.isEnabled = false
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
