/*
 * Lists the essays of a NewHireCourseStatus passed in the intent extras. The screen is tinted with
 * the course theme, and the course name is shown above the list. Items are set synchronously in
 * onCreate, so the loader is hidden at once.
 */
package com.taltaza.io.views.activities

import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.taltaza.io.R
import com.taltaza.io.adapter.GenericAdapter
import com.taltaza.io.adapter.viewHolder.EssayViewHolder
import com.taltaza.io.adapter.viewHolder.NewHireCourseStatusViewHolder
import com.taltaza.io.models.NewHireCourseStatus
import com.taltaza.io.models.getPrimaryColor
import com.taltaza.io.models.getPrimaryContrastColor
import kotlinx.android.synthetic.main.activity_essay_activity.*

class EssayActivity : BaseActivity() {

    // Builds EssayViewHolder instances from viewholder_essay; the second argument is passed as
    // null.
    private var essayAdapter = GenericAdapter<NewHireCourseStatus.Essay>({ view -> EssayViewHolder(view) }, null, R.layout.viewholder_essay)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_essay_activity)
        // The window title is cleared because the heading is shown in toolbarTitle instead.
        setTitle("")
        toolbarTitle.text = getString(R.string.essay_title)
        setSupportActionBar(this.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        setCourseTheme()

        essayList.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)

        // The nullable cast turns a missing extra into null, which leaves the title and list
        // empty, while a value of another type throws ClassCastException.
        val status = intent?.extras?.get(NewHireCourseStatusViewHolder.NEW_HIRE_COURSE_STATUS_KEY) as NewHireCourseStatus?

        courseTitle?.text = status?.name

        status?.essays?.let { essayAdapter.setItems(it) }

        essayList?.setHasFixedSize(true)

        essayList.adapter = essayAdapter

        essayLoader?.visibility = View.INVISIBLE
    }

    private fun setCourseTheme(){
        // Falls back to R.color.primary when there is no course or no theme.
        val primaryColor =
            userPrefs.course?.theme?.getPrimaryColor(
                this,
                R.color.primary) ?: ContextCompat.getColor(
                this,
                R.color.primary)

        val primaryContrastColor = userPrefs.course?.theme?.getPrimaryContrastColor(
            this,
            R.color.primary)

        primaryContrastColor?.let{
            toolbarTitle?.setTextColor(it)
        }

        rootView?.setBackgroundColor(primaryColor)
        val bgDrawable = rootView?.background
        // Alpha 25 out of 255 leaves the background color at roughly ten percent opacity.
        bgDrawable?.alpha = 25
    }

}
