/*
 * Runs the same course search as SearchEditorActionListener after every text change, but without
 * resetting MainActivity's see-more flags.
 */
package com.taltaza.io.views.activities

import android.text.Editable
import android.text.TextWatcher
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.taltaza.io.views.widgets.LottieView

import kotlin.jvm.internal.Ref

class SearchTextWatcher(
    private val searchLoader: LottieView,
    private val dashBoardSearchList: RecyclerView?,
    private val activity: MainActivity,
    private val courseId: Ref.LongRef
) : TextWatcher {
    /**
     * Fires on each edit, including when the field is cleared, so an empty query is also searched;
     * courseId is read fresh each time.
     */
    override fun afterTextChanged(s: Editable?) {
        searchLoader.visibility = View.VISIBLE
        dashBoardSearchList?.visibility = View.VISIBLE
        dashBoardSearchList?.adapter = activity.searchCourseListAdapter
        activity.searchQuery = s.toString()
        activity.viewModel.search(courseId.element, s.toString(), searchLoader)

    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

}
