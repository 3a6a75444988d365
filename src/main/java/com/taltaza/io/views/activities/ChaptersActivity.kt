/*
 * Shows the chapters of one story in a scaling carousel and moves it to the chapter the user
 * should read next. The story and the last opened chapter come from the intent or the saved state.
 * loadData fetches the chapters, and moveToCurrentChapter chooses where to scroll. Tapping a
 * chapter opens PagesActivity for a result, and its return triggers loadData again. When the
 * finished chapter leaves nothing unfinished, the screen may offer a course rating and a dialog
 * that points to the next unfinished story, which getNextUnfinishedStory finds in the background.
 * After an API error, an error fragment is shown and any back stack change reloads the data.
 */
package com.taltaza.io.views.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.fragment.app.FragmentManager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.snackbar.Snackbar

import com.taltaza.io.R
import com.taltaza.io.adapter.GenericAdapter
import com.taltaza.io.adapter.viewHolder.ChapterViewHolder
import com.taltaza.io.extensions.getSnackbar
import com.taltaza.io.extensions.isPhoneRtl
import com.taltaza.io.extensions.snack
import com.taltaza.io.getGraph
import com.taltaza.io.models.Chapter
import com.taltaza.io.models.CustomTheme
import com.taltaza.io.models.Story
import com.taltaza.io.services.StoryService
import com.taltaza.io.util.GlideUrlWithQueryParameter
import com.taltaza.io.util.animate
import com.taltaza.io.views.fragments.CourseRatingFragment
import com.taltaza.io.views.fragments.StoryFinishedFragment

import kotlinx.android.synthetic.main.activity_chapter.*

import com.pawegio.kandroid.runDelayed
import com.pawegio.kandroid.runDelayedOnUiThread
import com.yarolegovich.discretescrollview.transform.Pivot
import com.yarolegovich.discretescrollview.transform.ScaleTransformer

/**
 * Looking the dialog up by this tag prevents a second StoryFinishedFragment from being added.
 */
private const val ARG_FRAGMENT_STORY_FINISHED = "storyfinished"

class ChaptersActivity : BaseActivity(), GenericAdapter.ClickListener<Chapter> {

    companion object {
        const val ARG_FRAGMENT_COURSE_COMPLETED = "coursecompleted"

        /**
         * onActivityResult reacts only to this request code.
         */
        val REQUEST_CODE_PAGES = 3
    }

    private var story: Story? = null

    private val storyService: StoryService by lazy {
        getGraph(this).storyService
    }

    /**
     * The adapter is built during field initialisation, with this activity as both the click
     * listener and the view holders' second argument.
     */
    private val chapterAdapter = GenericAdapter({ ChapterViewHolder(it, this) }, this, R.layout.viewholder_chapter)

    /**
     * This is the chapter most recently opened. onClicked sets it, it is restored from the bundle,
     * and it steers moveToCurrentChapter.
     */
    private var previousChapter: Chapter? = null

    /**
     * It becomes false when PagesActivity returns a non-OK result, which stops the next loadData
     * from moving the carousel.
     */
    var canGoToNextChapter = true

    /**
     * After an error registers this listener, any back stack change refetches the chapters.
     */
    private val reloadOnBackStackChange = FragmentManager.OnBackStackChangedListener { loadData() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_chapter)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Saved state is read only when the intent has no extras at all. Extras that lack the key
        // leave the value null.
        story = (intent.extras ?: savedInstanceState)?.getParcelable("active_story")
        previousChapter = (intent.extras ?: savedInstanceState)?.getParcelable("active_chapter")

        chapterListview?.adapter = chapterAdapter
        // The counter is 1-based. For example, adapter position 2 of 5 items shows "3 / 5".
        chapterListview?.addOnItemChangedListener { _, adapterPosition ->
            chapterItemCounter?.text = "${adapterPosition + 1} / ${chapterAdapter.itemCount}"
        }
        chapterListview?.setItemTransformer(ScaleTransformer.Builder()
                .setMaxScale(1f)
                .setMinScale(0.8f)
                .setPivotX(Pivot.X.CENTER)
                .setPivotY(Pivot.Y.BOTTOM)
                .build())
        loadData()
        init()
        getGraph(this).analyticsService.logAnalyticsEvent(this, "opened_chapter")
        // If a chapter came with the launch or the restore, its pages are reopened at once.
        previousChapter?.let { onClicked(it) }
    }

    private fun init() {
        // Together with the transparent status bar below, these flags let the layout extend behind
        // the status bar.
        window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.statusBarColor = ContextCompat.getColor(this, R.color.transparent)

        val curStory = story ?: return

        titleView?.text = curStory.title
        // The title starts invisible and 30 px low, and the back button starts 40 px to the left.
        // The delayed animations below bring them to rest.
        titleView?.alpha = 0f
        titleView?.translationY = 30f
        buttonChapterBack?.translationX = -40f

        buttonChapterBack?.setOnClickListener { onBackPressed() }
        titleView?.setOnClickListener { onBackPressed() }
        // At 500 ms the back button slides into place. At 600 ms the title fades in and rises.
        runDelayed(500) {
            animate(this@ChaptersActivity, buttonChapterBack, 0f, 0.75f, 400f, DynamicAnimation.TRANSLATION_X).start()
        }
        runDelayed(600) {
            animate(this@ChaptersActivity, titleView, 1f, 0.75f, 400f, DynamicAnimation.ALPHA).start()
            animate(this@ChaptersActivity, titleView, 0f, 0.75f, 400f, DynamicAnimation.TRANSLATION_Y).start()
        }
    }

    private fun loadData() {
        // Without a story nothing is fetched. This runs on create, after PagesActivity returns,
        // and on back stack changes after an error.
        val curStory = story ?: return

        storyService.fetchChapters(curStory.id) {
            handleApiResponse(it) { result ->
                chapterAdapter.items = checkRtlOrder(result)
                // A story with no chapters shows a toast and closes this screen.
                if (result.size > 0) {
                    chapterAdapter.notifyDataSetChanged()
                    chapterItemCounter?.text = "1 / ${chapterAdapter.itemCount}"
                    if (canGoToNextChapter) {
                        moveToCurrentChapter()
                    }
                } else {
                    Toast.makeText(this@ChaptersActivity, "No chapters configured for this story", Toast.LENGTH_LONG).show()
                    finish()
                }
                // The progress view is hidden only inside the result callback.
                loadingProgressViewChapters.visibility = View.GONE
            }
        }

        title = curStory.title

        // With no image URL, only the placeholder is loaded.
        val request = if (curStory.imageUrl != null) {
            Glide.with(this)
                    .load(GlideUrlWithQueryParameter(curStory.imageUrl))
                    .apply(RequestOptions().centerCrop().placeholder(R.drawable.placeholder_image).error(R.drawable.placeholder_image))
                    .transition(DrawableTransitionOptions.withCrossFade())
        } else {
            Glide.with(this)
                    .load(R.drawable.placeholder_image)
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.DATA).fitCenter())
        }
        request.into(storyImageView)

        // Each reload refreshes the next unfinished story, so the finished-story dialog reflects
        // the latest progress.
        getNextUnfinishedStory()
    }

    internal fun checkRtlOrder(result: List<Chapter>): List<Chapter> {
        return when (isPhoneRtl(this)) {
            true -> result
            false -> result
        }
    }

    /**
     * With no previous chapter, the carousel jumps to the first chapter below 100% progress. With
     * a previous chapter that has reached 100%, it scrolls to the next unfinished chapter, or
     * starts the completion flow when none remain. Example: with progress [100,100,40,0] and the
     * previous chapter at index 1, getNextUnfinishedChapterIndex(1) returns 2, which is scrolled
     * to after 2.5 s.
     */
    internal fun moveToCurrentChapter() {
        var counter = 0
        for (chapter in chapterAdapter.items) {
            if (previousChapter == null) {
                if (chapter.progress < 100) {
                    chapterListview?.scrollToPosition(counter)
                    return
                }
            } else {
                val itemAtIndex = chapterAdapter.items.getOrNull(counter)
                val chapterWasViewed = itemAtIndex?.id == previousChapter?.id
                if (itemAtIndex != null && chapterWasViewed && itemAtIndex.progress == 100) {
                    val nextUnfinishedChapterIndex = getNextUnfinishedChapterIndex(counter)
                    // A 0 result is also what comes back when no chapter is unfinished, so 0 is
                    // scrolled to only when some chapter is still unfinished.
                    if (nextUnfinishedChapterIndex != 0 || chapterAdapter.items.any { it.progress < 100 }) {
                        doScroll(nextUnfinishedChapterIndex)
                    } else {
                        showCourseRatingIfNeeded()
                        runDelayedOnUiThread(3000) {
                            getSnackbar(this@ChaptersActivity, chapterActivityRoot, getString(R.string.chapters_are_finished), 7000, R.drawable.ic_check).show()
                            if (userPrefs.organization?.showNextStoryLink == true) {
                                showFinishedStoryDialog()
                            }
                        }
                    }
                }
            }
            counter++
        }
        // This is reached unless the first mode returned early. On RTL phones the carousel jumps
        // to the last item, while any doScroll scheduled above still runs later.
        if (isPhoneRtl(this)) {
            chapterListview?.scrollToPosition(chapterAdapter.items.size - 1)
        }
    }

    private fun doScroll(index: Int) {
        // The smooth scroll waits 2.5 s before it starts.
        runDelayedOnUiThread(2500) { chapterListview?.smoothScrollToPosition(index) }
    }

    private fun showCourseRatingFragment() {
        val fm = supportFragmentManager
        val fragment = fm.findFragmentByTag(ARG_FRAGMENT_COURSE_COMPLETED)
        if (fragment == null) {
            CourseRatingFragment.newInstance().show(fm, ARG_FRAGMENT_COURSE_COMPLETED)
        } else {
            // commitAllowingStateLoss does not throw if the state has already been saved, which
            // can happen because this path runs from delayed and network callbacks.
            fm.beginTransaction()?.show(fragment)?.commitAllowingStateLoss()
        }
    }

    /**
     * This is filled in by the getNextUnfinishedStory callback. It stays null until the response
     * arrives, or when no other story qualifies, and showFinishedStoryDialog does nothing while it
     * is null.
     */
    private var nextUnfinishedStory: Story? = null

    private fun showCourseRatingIfNeeded() {
        // The fetched course must be at 100% progress, and both the organization's
        // showCourseRating and the stored course's canRate must be true.
        val course = this.course
        if (course != null) {
            getGraph(this).courseService.getCourse(course.id) {
                if (it.data != null && it.data.userProgress == 100) {
                    if (userPrefs.organization?.showCourseRating == true) {
                        if (userPrefs.course?.canRate == true) {
                            showCourseRatingFragment()
                        }
                    }
                }
            }
        }
    }

    private fun showFinishedStoryDialog() {
        if (nextUnfinishedStory != null) {
            val fm = supportFragmentManager
            val fragment = fm.findFragmentByTag(ARG_FRAGMENT_STORY_FINISHED)
            if (fragment == null) {
                StoryFinishedFragment.newInstance(story?.title, story?.imageUrl, nextUnfinishedStory?.id, nextUnfinishedStory?.title).show(fm, ARG_FRAGMENT_STORY_FINISHED)
            } else {
                fm.beginTransaction().show(fragment).commitAllowingStateLoss()
            }
        }
    }

    /**
     * The current chapter is matched by id. If no chapter is unfinished, the first chapter is
     * returned, not null. Null comes back only when the current chapter is missing from the list,
     * including when the list is empty.
     */
    fun getNextChapter(current: Chapter): Chapter? {
        chapterAdapter.items.forEachIndexed { index, chapter ->
            if (current.id == chapter.id) {
                return chapterAdapter.items[getNextUnfinishedChapterIndex(index)]
            }
        }
        return null
    }

    /**
     * Later chapters are searched first, then the search wraps to the start. Example: with
     * progress [100,50,100,0], start 2 gives 3, and start 3 wraps to 1. When every chapter is
     * finished the result is 0, the same as the first chapter's index.
     */
    fun getNextUnfinishedChapterIndex(startIndex: Int): Int {
        chapterAdapter.items.forEachIndexed { index, chapter ->
            if (chapter.progress < 100 && index > startIndex) {
                return index
            }
        }
        chapterAdapter.items.forEachIndexed { index, chapter ->
            if (chapter.progress < 100) {
                return index
            }
        }
        return 0
    }

    /**
     * All stories of the stored course are fetched, this story is matched by id, and the next
     * unfinished available story is recorded.
     */
    fun getNextUnfinishedStory() {
        val course = userPrefs.course
        if (course != null) {
            storyService.fetchStories(course.id) { response ->
                response.data?.let { allStories ->
                    allStories.forEachIndexed { index, story ->
                        if (story.id == this.story?.id) {
                            val nextStoryIndex = getNextUnfinishedStoryIndex(allStories, index)
                            if (nextStoryIndex > -1) {
                                nextUnfinishedStory = allStories[nextStoryIndex]
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Stories after startIndex are checked first, then stories before it. The story at startIndex
     * itself is never chosen, and -1 means none qualifies. Example: with [done, current, done, 30%
     * but unavailable], the result is -1.
     */
    fun getNextUnfinishedStoryIndex(stories: List<Story>, startIndex: Int): Int {
        stories.forEachIndexed { index, story ->
            if (index > startIndex && story.progress < 100 && story.available) {
                return index
            }
        }
        stories.forEachIndexed { index, story ->
            if (index < startIndex && story.progress < 100 && story.available) {
                return index
            }
        }
        return -1
    }

    override fun onClicked(item: Chapter) {
        PagesActivity()
        val intent = Intent(this, PagesActivity::class.java)
        intent.putExtra("active_story", story)
        intent.putExtra("active_chapter", item)
        // The following chapter is chosen by getNextChapter's wrapping rule.
        intent.putExtra("next_chapter", getNextChapter(item))
        // This is remembered so that moveToCurrentChapter can continue after this chapter when
        // PagesActivity returns.
        previousChapter = item
        startActivityForResult(intent, REQUEST_CODE_PAGES)
    }

    /**
     * An empty override, so themes passed to setTheme have no effect on this screen.
     */
    override fun setTheme(theme: CustomTheme) {}

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // An OK result is set before finishing. The item is then also passed to the
            // superclass.
            setResult(Activity.RESULT_OK, Intent())
            androidx.core.app.ActivityCompat.finishAfterTransition(this)
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // While a fragment tagged errortag is present, back does nothing: no result is set and the
        // activity stays open.
        if (supportFragmentManager.findFragmentByTag("errortag") == null)  {
            setResult(Activity.RESULT_OK, Intent())
            super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_PAGES) {
            // Only an OK result allows the reload to move the carousel. Any other result still
            // refreshes the list.
            canGoToNextChapter = resultCode == Activity.RESULT_OK
            loadData()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // User and course are saved as well, but onCreate here reads back only the story and the
        // chapter.
        outState.putParcelable("active_user", user)
        outState.putParcelable("active_story", story)
        outState.putParcelable("active_course", course)
        outState.putParcelable("active_chapter", previousChapter)
    }

    override fun onApiError(error: Exception) {
        // The snackbar stays until it is dismissed.
        pagerView?.snack(getString(R.string.error_server), Snackbar.LENGTH_INDEFINITE)
        handleError(error, R.id.error_fragment_container)
        // Removing before adding keeps repeated errors from registering the listener more than
        // once.
        supportFragmentManager.removeOnBackStackChangedListener(reloadOnBackStackChange)
        supportFragmentManager.addOnBackStackChangedListener(reloadOnBackStackChange)
    }
}
