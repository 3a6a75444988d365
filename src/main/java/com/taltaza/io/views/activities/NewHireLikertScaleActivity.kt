/*
 * Lists the Likert scales of the NewHireCourseStatus passed in the intent. onCreate sets up the
 * toolbar and, 200 ms later on the UI thread, calls subscribe. That call reads the parcelable and,
 * if it has Likert scales, puts the course name into three labels and binds the scales to a
 * vertical list.
 */
package com.taltaza.io.views.activities

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.taltaza.io.R
import com.taltaza.io.adapter.GenericAdapter
import com.taltaza.io.adapter.viewHolder.LikertScaleViewHolder
import com.taltaza.io.extensions.isPhoneRtl
import com.taltaza.io.models.NewHireCourseStatus
import com.pawegio.kandroid.runDelayedOnUiThread
import kotlinx.android.synthetic.main.activity_new_hire_likert_scale.*

class NewHireLikertScaleActivity : BaseActivity() {

    // The right-to-left flag is read each time a view holder is created and passed to it, so rows
    // can lay themselves out for the device's direction.
    private val likerScaleAdapter: GenericAdapter<NewHireCourseStatus.LikertScale> =
        GenericAdapter(
            { itemView -> LikertScaleViewHolder(itemView, this.isPhoneRtl()) },
            null,
            R.layout.viewholder_likert_scale
        )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_hire_likert_scale)
        title = getString(R.string.title_likert_scales)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Load the likert scales after a short delay
        runDelayedOnUiThread(200L) {
            subscribe()
        }
    }

    fun subscribe() {
        val extras = intent.extras ?: null
        // If the extra is missing or likertScales is null, nothing is loaded and the labels keep
        // their layout text.
        val newHireLikertScale: NewHireCourseStatus? = extras?.getParcelable(ARG_NEW_HIRE_LIKERT_SCALE)
        newHireLikertScale?.likertScales?.let {
            loadChecklistItems(it, newHireLikertScale.name.orEmpty())
        }
    }

    // The same course name fills all three labels.
    private fun loadChecklistItems(likerScales: List<NewHireCourseStatus.LikertScale>, courseNameValue: String) {
        courseName?.text = courseNameValue
        storyAndChapter?.text = courseNameValue
        pageLabel?.text = courseNameValue
        LikertList?.setHasFixedSize(true)
        LikertList?.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        LikertList?.adapter = likerScaleAdapter
        likerScaleAdapter.setItems(likerScales)
    }

    companion object {
        /**
         * Intent key under which callers must put the NewHireCourseStatus parcelable.
         */
        const val ARG_NEW_HIRE_LIKERT_SCALE = "new_hire_likert_scale"
    }
}
