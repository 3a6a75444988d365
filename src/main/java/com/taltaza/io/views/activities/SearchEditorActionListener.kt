/*
 * Runs a course search when the keyboard's search or done action fires. It shows the loader and
 * result list, attaches MainActivity's search adapter and stores the query. It then resets the
 * see-more flags and asks the view model to search.
 */
package com.taltaza.io.views.activities

import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.taltaza.io.views.widgets.LottieView

import kotlin.jvm.internal.Ref

class SearchEditorActionListener(
    private val searchLoader: LottieView,
    private val dashBoardSearchList: RecyclerView?,
    private val activity: MainActivity,
    private val searchEditText: EditText,
    private val courseId: Ref.LongRef
) : TextView.OnEditorActionListener {
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
            searchLoader.visibility = View.VISIBLE
            dashBoardSearchList?.visibility = View.VISIBLE
            dashBoardSearchList?.adapter = activity.searchCourseListAdapter
            activity.searchQuery = searchEditText.text.toString()
            activity.resetSeeMoreFlags(false)
            // courseId is read at each action, so changes made through the shared reference apply
            // to later searches.
            activity.viewModel.search(
                courseId.element,
                searchEditText.text.toString(),
                searchLoader
            )

        }
        // Always returns false, so the action is not consumed and default handling still runs.
        return false
    }

}
