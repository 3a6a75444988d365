/*
 * Shows the chapters of one new-hire story as a vertical list on a screen tinted with the course
 * colours. onCreate reads the new-hire id and the story from the intent extras, sets up the
 * toolbar, list and theme, and registers observers on the shared ManagerViewModel. onStart then
 * asks the view model for that story's chapters. The observers push each emitted list into the
 * adapter and show or hide the loader from the loading flag.
 */
package com.taltaza.io.views.activities

import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.taltaza.io.R
import com.taltaza.io.adapter.GenericAdapter
import com.taltaza.io.adapter.viewHolder.NewHireChapterViewHolder
import com.taltaza.io.adapter.viewHolder.NewHireCourseStatusViewHolder
import com.taltaza.io.extensions.observe
import com.taltaza.io.models.NewHireChapter
import com.taltaza.io.models.NewHireStory
import com.taltaza.io.models.getPrimaryColor
import com.taltaza.io.models.getPrimaryContrastColor
import com.taltaza.io.viewmodel.ManagerViewModel
import com.taltaza.io.viewmodel.ViewModelFactory
import kotlinx.android.synthetic.main.activity_new_hire_chapters.*

class NewHireChaptersActivity : BaseActivity(), GenericAdapter.ClickListener<NewHireChapter> {

    // Comes from the intent in onCreate; while it is null, onStart never requests chapters and the
    // list stays empty.
    private var newHireStory: NewHireStory? = null
    // -1 marks a missing "new_hire_id" extra, and that value is still passed to getNewHireChapters
    // unchanged.
    private var newHireID:Long = -1

    // Built when the activity is constructed and attached to the list in onCreate, with this
    // activity passed as the click listener.
    private val chaptersAdapter: GenericAdapter<NewHireChapter> =
        GenericAdapter(
            { itemView -> NewHireChapterViewHolder(itemView) },
            this,
            R.layout.viewholder_new_hire_chapters
        )
    // Created on first access, in subscribe() during onCreate, once the activity can serve as the
    // factory's context.
    private val viewModel: ManagerViewModel by lazy {
        ViewModelProviders.of(this, ViewModelFactory.getInstance(this)).get(
            ManagerViewModel::class.java
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_hire_chapters)

        // A missing extras bundle and a missing key both give -1.
        newHireID = intent.extras?.getLong("new_hire_id", -1L) ?: -1

        // The nullable cast turns a missing key into null instead of throwing.
        newHireStory =
            intent?.extras?.get(NewHireCourseStatusViewHolder.NEW_HIRE_COURSE_STATUS_KEY) as NewHireStory?
        title = ""
        toolbarTitle.text = getString(R.string.chapters)
        setSupportActionBar(toolbarChapter)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbarChapter?.setNavigationOnClickListener {
            onBackPressed()
        }

        storiesListRV?.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        storiesListRV?.adapter = chaptersAdapter
        // Runs after setContentView so that the toolbar title and rootView exist when they are
        // coloured.
        setCourseTheme()
        subscribe()

    }

    private fun setCourseTheme() {
        val course = userPrefs.course
        // Falls back to R.color.primary when there is no course or no theme.
        val primaryColor = course?.theme?.let { it.getPrimaryColor(this, R.color.primary) }
            ?: ContextCompat.getColor(this, R.color.primary)
        course?.theme?.let {
            toolbarTitle?.setTextColor(it.getPrimaryContrastColor(this, R.color.primary))
        }
        rootView?.setBackgroundColor(primaryColor)
        // A drawable alpha of 25 out of 255 (about 10%) leaves only a faint tint of the primary
        // colour.
        rootView?.background?.setAlpha(25)
    }

    private fun subscribe() {
        // A null emission keeps the previous items, but the adapter is still refreshed.
        viewModel.newHireChapters.observe(this) { chaptersList ->
            chaptersList?.let { chaptersAdapter.setItems(it) }
            chaptersAdapter.notifyDataSetChanged()
        }
        viewModel.loading.observe(this) { isLoading ->
            isLoading?.let {this.stortyLoader?.visibility  = if(it) View.VISIBLE else View.GONE}
        }
    }

    override fun onRestart() {
        super.onRestart()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so the chapters are requested again each time the screen comes back
        // into view.
        newHireStory?.let {
            viewModel.getNewHireChapters(newHireID,it.id)
        }
    }

    override fun onClicked(item: NewHireChapter) {

    }
}
