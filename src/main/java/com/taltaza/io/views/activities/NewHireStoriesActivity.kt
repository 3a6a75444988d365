/*
 * Lists one course's stories for a new hire and opens the chapters screen for a tapped story.
 * onCreate reads the new-hire id and course status from the intent, sets up the toolbar, list and
 * course colours, and subscribes to ManagerViewModel. onStart requests the stories, and the
 * observers feed them into the adapter and toggle the loader.
 */
package com.taltaza.io.views.activities

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.taltaza.io.R
import com.taltaza.io.adapter.GenericAdapter
import com.taltaza.io.adapter.viewHolder.NewHireCourseStatusViewHolder
import com.taltaza.io.extensions.observe
import com.taltaza.io.models.NewHireCourseStatus
import com.taltaza.io.models.NewHireStory
import com.taltaza.io.models.getPrimaryColor
import com.taltaza.io.models.getPrimaryContrastColor
import com.taltaza.io.viewmodel.ManagerViewModel
import com.taltaza.io.viewmodel.ViewModelFactory
import com.taltaza.io.views.widgets.LottieView

class NewHireStoriesActivity : BaseActivity(),
    GenericAdapter.ClickListener<NewHireStory> {

    /**
     * Stays -1 when the intent has no "new_hire_id", and that value is still sent to the view
     * model and the chapters screen.
     */
    private var newHireID: Long = -1L
    private var newHireCourseStatus: NewHireCourseStatus? = null
    private var newHireStory: List<NewHireStory>? = null

    /**
     * This activity is the click listener, so row taps arrive in onClicked.
     */
    private var storiesAdapter: GenericAdapter<NewHireStory> =
        GenericAdapter(
            holderGenerator = NewHireStoriesAdapterFactory,
            clickListener = this,
            layoutIdRes = R.layout.viewholder_new_hire_course_status
        )


    /**
     * Falls back to R.color.primary when there is no course theme; the toolbar title colour
     * changes only if a contrast colour exists.
     */
    private fun setCourseTheme() {
        val primaryColor =
            userPrefs.course?.theme?.getPrimaryColor(
                this,
                R.color.primary
            )
                ?: ContextCompat.getColor(this, R.color.primary)
        userPrefs.course?.theme?.getPrimaryContrastColor(
            this,
            R.color.primary
        )
            ?.let {
                findViewById<TextView>(R.id.toolbarTitle)?.setTextColor(
                    it
                )
            }

        findViewById<ConstraintLayout>(R.id.rootView)?.setBackgroundColor(primaryColor)
        // Alpha 25 out of 255 leaves the background about a tenth opaque, so the primary colour
        // only tints the screen.
        findViewById<ConstraintLayout>(R.id.rootView)?.background?.alpha = 25
    }

    private val viewModel: ManagerViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory.getInstance(this))[ManagerViewModel::class.java]
    }

    private fun subscribe() {
        // A null list is skipped, but the adapter is still told to redraw on every emission.
        viewModel.newHireStories.observe(this) { storyList ->
            storyList?.let { storiesAdapter.setItems(it) }
            storiesAdapter.notifyDataSetChanged()
        }

        viewModel.loading.observe(this) {
            it?.let { load -> findViewById<LottieView>(R.id.stortyLoader)?.isVisible = load }
        }
    }

    override fun onClicked(item: NewHireStory) {
        val intent = Intent(this, NewHireChaptersActivity::class.java)
        // Passes the tapped story under the course-status key, together with the new-hire id this
        // screen received.
        intent.putExtra(NewHireCourseStatusViewHolder.NEW_HIRE_COURSE_STATUS_KEY, item)
        intent.putExtra("new_hire_id", newHireID)
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_hire_stories)

        newHireID = intent.extras?.getLong("new_hire_id", -1L) ?: -1L
        // The cast is nullable, so a missing extra leaves this null and onStart loads nothing; an
        // extra of another type throws.
        newHireCourseStatus = intent?.extras?.get(NewHireCourseStatusViewHolder.NEW_HIRE_COURSE_STATUS_KEY) as NewHireCourseStatus?

        title = ""
        findViewById<TextView>(R.id.toolbarTitle).text = getString(R.string.stories)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        findViewById<Toolbar>(R.id.toolbar)?.setNavigationOnClickListener { onBackPressed() }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<RecyclerView>(R.id.storiesListRV)?.layoutManager = LinearLayoutManager(
            this,
            LinearLayoutManager.VERTICAL,
            false
        )

        findViewById<RecyclerView>(R.id.storiesListRV)?.adapter = storiesAdapter

        setCourseTheme()
        subscribe()
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so the stories are fetched again when the user returns from the
        // chapters screen.
        newHireCourseStatus?.let {
            viewModel.getNewHireStories(userId = newHireID, courseId = it.id)
        }
    }
}
