/*
 * Shows the stories of the course saved in user preferences as a list and opens a chapters screen
 * for the chosen story. Stories are requested on view creation, on every resume and on
 * pull-to-refresh, always by the stored course's id; with no stored course nothing is requested.
 * The view model's loading and stories streams are observed for the view's lifetime, and each new
 * list is diffed into the shared adapter. When the chapters screen returns OK with a next story id
 * and name, that story is looked up in the adapter and opened in turn.
 */
package com.taltaza.io.views.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.taltaza.io.R
import com.taltaza.io.adapter.GenericAdapter
import com.taltaza.io.adapter.viewHolder.StoryViewHolder
import com.taltaza.io.data.UserPrefsInterface
import com.taltaza.io.extensions.observe
import com.taltaza.io.getGraph
import com.taltaza.io.models.Story
import com.taltaza.io.models.getPrimaryColor
import com.taltaza.io.util.DiffCallback
import com.taltaza.io.viewmodel.JourneyViewModel
import com.taltaza.io.viewmodel.ViewModelFactory
import com.taltaza.io.views.activities.ChaptersActivity

class JourneyFragment : Fragment(), GenericAdapter.ClickListener<Story> {

    private val viewModel: JourneyViewModel by lazy {
        ViewModelProviders.of(
            this,
            ViewModelFactory.getInstance(requireContext()),
        ).get(JourneyViewModel::class.java)
    }

    /**
     * Lazy caches the first result, so if there is no context or graph on first access this stays
     * null for the fragment's life.
     */
    private val userPrefs: UserPrefsInterface? by lazy {
        context?.getGraph()?.userPrefs
    }

    private val adapter = GenericAdapter(::StoryViewHolder, this, R.layout.viewholder_story_item)

    /**
     * Matched in onActivityResult so that only results from the chapters screen are handled.
     */
    private val REQUEST_CODE_CHAPTER = 2

    private fun getStories() {
        val course = userPrefs?.getCourse() ?: return
        viewModel.getStories(course.id)
    }

    private fun openChapterList(story: Story) {
        val intent = Intent(context, ChaptersActivity()::class.java)
        intent.putExtra("active_story", story)
        startActivityForResult(
            intent,
            REQUEST_CODE_CHAPTER
        )
    }

    private fun startStory(storyId: Long?) {
        storyId ?: return
        // Scans the items already loaded; the first id match opens its chapters and the return
        // leaves startStory, and an id not in the list does nothing.
        adapter.getItems().forEachIndexed() { _, item ->
            if (item.id == storyId) {
                openChapterList(item)
                return
            }
        }
    }

    private fun subscribe() {
        viewModel.getLoading().observe(viewLifecycleOwner) {
            // Only an explicit false stops the refresh spinner; true or null leaves it as is.
            if (it == false) {
                view?.findViewById<SwipeRefreshLayout>(R.id.layoutJourney)?.isRefreshing = false
            }
        }
        viewModel.getStories().observe(viewLifecycleOwner) {
            if (it != null) {
                updateStoryList(it.toMutableList())
            }
        }
    }

    private fun updateStoryList(newStories: MutableList<Story>) {
        // The diff must be taken before the items are replaced, while the adapter still holds the
        // old list.
        val diffResult = DiffUtil.calculateDiff(DiffCallback(adapter.getItems(), newStories))
        adapter.setItems(mutableListOf())
        adapter.setItems(newStories)
        diffResult.dispatchUpdatesTo(adapter)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE_CHAPTER) {
            if (resultCode == Activity.RESULT_OK) {
                // Bundle.getLong gives 0 for a missing key, so whenever extras exist the id is
                // non-null and the name check below gates the call.
                val nextStoryId = data?.extras?.getLong(ARG_NEXT_STORY_ID)
                val nextStoryName = data?.extras?.getString(ARG_NEXT_STORY_NAME)
                if (nextStoryId != null && nextStoryName != null) {
                    startStory(nextStoryId)
                }
            }
        }
    }

    override fun onClicked(item: Story) {
        // With no context, graph or analytics service the safe-call chain stops and nothing is
        // logged, but the chapter list still opens.
        context?.getGraph()?.analyticsService?.logAnalyticsEvent(context ?: return, "opened_story")
        openChapterList(item)
    }

    companion object {
        const val ARG_NEXT_STORY_ID = "arg_next_story_id"
        const val ARG_NEXT_STORY_NAME = "arg_next_story_name"

        fun newInstance() = JourneyFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_journey, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Also runs right after onViewCreated on first display, so stories are requested twice
        // then.
        getStories()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Tint the scroll background with the course's primary color
        userPrefs?.getCourse()?.theme?.let { theme ->
            context?.let {
                requireView().findViewById<NestedScrollView>(R.id.scrollParent)
                    ?.setBackgroundColor(theme.getPrimaryColor(it, R.color.primary))
                // Drawable alpha runs 0 to 255, so 25 leaves the primary color as a faint wash
                // behind the list.
                requireView().findViewById<NestedScrollView>(R.id.scrollParent)
                    ?.background?.alpha = 25
            }
        }

        // The list sits inside the NestedScrollView, which does the scrolling.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).isNestedScrollingEnabled =
            false
        requireView().findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(false)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        (requireView().findViewById<RecyclerView>(R.id.recyclerView).itemAnimator as? SimpleItemAnimator)?.setSupportsChangeAnimations(
            false
        )

        // Observers are bound to viewLifecycleOwner, so they are removed when the view is
        // destroyed and added again with a new view.
        subscribe()
        getStories()

        // The spinner is cleared by the loading observer in subscribe once the view model reports
        // loading as false.
        requireView().findViewById<SwipeRefreshLayout>(R.id.layoutJourney)?.setOnRefreshListener {
            getStories()
        }

    }
}
