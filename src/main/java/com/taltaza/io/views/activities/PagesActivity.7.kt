package com.taltaza.io.views.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.MenuItem
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.taltaza.io.R
import com.taltaza.io.getGraph
import com.taltaza.io.extensions.CustomShapeBlurView
import com.taltaza.io.extensions.hideKeyboard
import com.taltaza.io.extensions.visibleOrGone
import com.taltaza.io.models.AnswerState
import com.taltaza.io.models.Page
import com.taltaza.io.models.getPageAnswerState
import com.taltaza.io.util.atLeastAPI
import com.taltaza.io.views.fragments.pages.BasicPageFragment
import com.taltaza.io.views.fragments.pages.VideoPageFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import kotlinx.android.synthetic.main.activity_pages.*

class PagesActivity : BaseActivity(), ViewPager.OnPageChangeListener, PageControllerInterface,
    DialogInterface.OnDismissListener {

    private var adapter: ScreenSlidePagerAdapter? = null
    private var shouldGoNext = false
    private var isScoreAnimationShow = false
    private var currentFragment: BasicPageFragment? = null
    private var currentPosition = 0
    private var mainTutorialIsShown = false
    private var openPageId: Long? = null
    private var isVisiting: Boolean? = null

    fun getMainTutorialIsShown(): Boolean = mainTutorialIsShown

    /* Calculates the score of the answered pages up to the current pager item */
    override fun calculateScoreInValue(completion: (Int) -> Unit) {
        // Check if current page (and previous) is answered and that the pagetype should be included
        val answeredPageTypes = viewModel.getPages().value?.filter {
            // Pages in AnswerState.None, and pages whose type is left out of the score, are
            // excluded.
            getPageAnswerState(it) != AnswerState.None && answerShouldBeIncludedInScore(it)
        }

        // On the first pager item completion is never called. Callers must not wait on it there.
        if (pagerView.currentItem > 0) {
            // This takes the first currentItem answered pages from the filtered list, not the
            // pages before the current index.
            val answeredPages = answeredPageTypes?.take(pagerView.currentItem)
            val totalAnswers = answeredPages?.count()?.toDouble()

            /* Get score of answered pages */
            val correctAnswers = answeredPages?.filter {
                getPageAnswerState(it) == AnswerState.Correct &&
                    answerShouldBeIncludedInScore(it)
            }
            // Missing scores count as 0. With scores 12.4 and 30 the result is 42. No answered
            // pages gives 100, and unloaded pages give 0.
            val scoresOfCorrectAnswers = answeredPages?.sumByDouble {
                (it.userLeaderboardScore ?: 0).toDouble()
            }

            /* Return the rounded score, or 100 when there are no answered pages */
            totalAnswers?.let { total ->
                completion(if (total > 0) Math.round(scoresOfCorrectAnswers ?: 0.0).toInt() else 100)
            } ?: completion(0)
        }
    }

    /* Updates the favorite star for the page of the current fragment */
    fun checkStarState() {
        // Get fragment of current pager item
        val fragment = this@PagesActivity.currentFragment

        fragment?.apply {
            page?.let {
                handleAnswer(it)
            }
        }
    }

    fun gotoNextChapter() {
        // This screen is closed with RESULT_OK before the next chapter is started.
        setResult(Activity.RESULT_OK, intent)
        ActivityCompat.finishAfterTransition(this)
        val intent = Intent(this, PagesActivity()::class.java)
        // The next chapter goes under "active_chapter", the key onCreate requires.
        intent.putExtra("active_chapter", viewModel.nextChapter)
        intent.putExtra("active_story", viewModel.story)
        startActivityForResult(intent, ChaptersActivity.REQUEST_CODE_PAGES)
    }

    override fun handleAnswer(updatedPage: Page) {
        // A page with no favorite value leaves the star as it is.
        updatedPage.isFavorite?.let { toggleFavoriteStar(it) }
    }

    fun makeTopBarBlur(isBlur: Boolean) {
        // Nothing changes until a page fragment is selected.
        val page = currentFragment?.page ?: return

        // White headers get a translucent white overlay. Other headers get a transparent one.
        if (isBlur && pageHasWhiteHeader(page)) {
            visibleOrGone(blurView, true, false)
            blurView.setOverlayColor(
                ContextCompat.getColor(
                    this,
                    R.color.white30
                )
            )
        } else if (isBlur && !pageHasWhiteHeader(page)) {
            visibleOrGone(blurView, true, false)
            blurView.setOverlayColor(
                ContextCompat.getColor(
                    this,
                    R.color.transparent
                )
            )
        } else {
            visibleOrGone(blurView, false, false)
        }
    }

    /**
     * Update preject progress based on answered question.
     * When last answer of Chapter is filled, show Finished Chapter screen
     */
    override fun moveToNextPage(updatedPage: Page) {
        // Answering a page lifts the left-swipe restriction so the user can move on.
        pagerView.setLeftSwipeAllowed(true)
        shouldGoNext = true
        isScoreAnimationShow = false

        // Get all pages
        val pages = viewModel.getPages().value

        // Check if fragmentPage is last page of chapter
        val index = pages?.indexOfFirst { it.id == updatedPage.id }

        // Get index of last page of Chapter
        val lastIndex = viewModel.getPages().value?.size!! - 1

        // Check if last page is reached -> finish the chapter
        if (index != null && index == lastIndex) {

            val result = Intent()

            setResult(Activity.RESULT_OK, result)

            getGraph().analyticsService.logAnalyticsEvent(
                this@PagesActivity,
                "finished_chapter"
            )

            // Leaving waits 200 ms after the last answer.
            Handler().postDelayed({

                // The finished-chapter screen is shown only when a next chapter exists and the
                // organization enables the link. Otherwise the screen just closes with RESULT_OK.
                if (viewModel.nextChapter != null) {
                    val organization = getGraph().userPrefs.organization
                    if (organization?.showNextChapterLink == true) {
                        showFinishedChapter()
                    } else {
                        setResult(Activity.RESULT_OK, result)
                        ActivityCompat.finishAfterTransition(this@PagesActivity)
                    }
                } else {
                    setResult(Activity.RESULT_OK, result)
                    ActivityCompat.finishAfterTransition(this@PagesActivity)
                }
            }, CONST_DELAY_200L)
        } else {
            // Update project/chapter progress
            updateProgress()
        }
    }

    /**
     * Retrieve playing mode after full screen mode is ended.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // Check if the request code returns from FullScreenVideo Activity
        if (requestCode == FullScreenVideoActivity.ARG_FULL_SCREEN_VIDEO && currentFragment is VideoPageFragment) {

            // Get milliseconds playing
            data?.let {
                it.extras?.let { bundle ->

                    // Start fragment where full screen has stopped
                    val player = (currentFragment as VideoPageFragment).player
                    player?.apply {

                        // Get milliseconds playing from bundle
                        val milliSecondsPlaying = if (data.extras != null) {
                            // A missing position restarts from 0. The player is restored paused at
                            // the fullscreen position with its volume.
                            data.extras?.getLong(FullScreenVideoActivity.ARG_MILLI_SECONDS_PLAYING, 0L) ?: 0L
                        } else {
                            0L
                        }

                        // Get playing volume from bundle
                        val volume = bundle.getFloat(FullScreenVideoActivity.ARG_VIDEO_VOLUME, 0.0f)

                        seekTo(milliSecondsPlaying)
                        playWhenReady = false
                        this.volume = volume
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /** Log the error and show the error screen */
    override fun onApiError(error: Exception) {
        Log.e(TAG, error.toString())

        handleError(error, R.id.error_fragment_container)

        supportFragmentManager.let {
            it.addOnBackStackChangedListener {
                // The button bar comes back once the error fragment has been popped and the back
                // stack is empty.
                if (supportFragmentManager.backStackEntryCount == 0) showHideButtonBar(true)
            }
        }
    }

    /**
     * Leave pages screen when backpressed in started mode
     */
    @SuppressLint("MissingSuperCall")
    override fun onBackPressed() {

        // While an error fragment tagged "errortag" is shown, back does nothing at all, because
        // super is never called.
        if (supportFragmentManager.findFragmentByTag("errortag") == null) {
            // Hide FeedbackBottomSheet when opened
            if (BottomSheetBehavior.from(bottom_sheet_feedback).state == BottomSheetBehavior.STATE_EXPANDED) {
                hideFeedback()
                return
            }

            // Collapse the GlossaryBottomSheet when expanded
            if (BottomSheetBehavior.from(bottom_sheet_glossary).state == BottomSheetBehavior.STATE_EXPANDED) {
                BottomSheetBehavior.from(bottom_sheet_glossary).state = BottomSheetBehavior.STATE_COLLAPSED
                return
            }

            if (viewModel.getFullscreen().value == true) {
                viewModel.getFullscreen().value = false
                return
            }

            // isVisiting stays null when onCreate returns early for lack of a chapter, so back
            // then goes straight to super. In visiting mode, back leaves without setting a result.
            if (isVisiting == false) {
                if (pagerView.currentItem > 0) {
                    // Find fragment of current pager item
                    val item: Any?
                    item = adapter?.instantiateItem(pagerView, pagerView.currentItem)

                    val fragment: BasicPageFragment? = item as? BasicPageFragment
                    // A page's own nested back stack is unwound before the pager moves back a
                    // page.
                    if (fragment != null && fragment.childFragmentManager.backStackEntryCount > 0) {
                        fragment.childFragmentManager.popBackStack()
                    } else {
                        // Go to previous page in ViewPager
                        pagerView.setCurrentItem(pagerView.currentItem - 1, true)
                    }
                    return
                }

                // On the first page leave the screen without a result
                setResult(Activity.RESULT_CANCELED, Intent())
            }
            super.onBackPressed()
        }
    }

    /**
     * Ends a running fake drag of the pager and hides the button bar in landscape.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Any fake drag still running is ended so the pager is not left between pages after the
        // change.
        val isFakeDragging = pagerView?.isFakeDragging
        if (isFakeDragging == true) {
            pagerView?.endFakeDrag()
        }

        // Hide the button bar in landscape
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            buttonBar?.let {
                // INVISIBLE keeps the bar's layout space in landscape, unlike GONE.
                it.visibility = View.INVISIBLE
            }
        } else {
            showHideButtonBar(false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pages)

        // First select a chapter otherwise returns
        viewModel.chapter = (intent.extras ?: savedInstanceState)?.getParcelable("active_chapter") ?: return
        // Each value comes from the intent extras when there are any, and from the saved state
        // only when there are none. The bundle is chosen as a whole, not per key.
        viewModel.story = (intent.extras ?: savedInstanceState)?.getParcelable("active_story")
        // getLong gives 0 for a missing key, so openPageId is null only when neither bundle
        // exists.
        openPageId = (intent.extras ?: savedInstanceState)?.getLong("open_page")
        isVisiting = (intent.extras ?: savedInstanceState)?.getBoolean("is_visiting") ?: false

        initLayout()
        initClicks()
        loadData()

        // Show ButtonBar after 2 seconds
        Handler().postDelayed({
            showHideButtonBar(true)
        }, CONST_LONG_DELAY)

        explanations.clear()

        // The blurring view is used from API 22 on. Older versions show the plain fallback view.
        if (atLeastAPI(Build.VERSION_CODES.LOLLIPOP_MR1)) {
            findViewById<View>(R.id.blurBackgroundAPI21)?.visibility = View.GONE
            findViewById<CustomShapeBlurView>(R.id.blurBackground)?.visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.blurBackgroundAPI21)?.visibility = View.VISIBLE
            findViewById<CustomShapeBlurView>(R.id.blurBackground)?.visibility = View.GONE
        }

        hideGlossaryBottomSheet()
        makeTopBarBlur(false)
    }

    override fun onDismiss(dialog: DialogInterface?) {
        // The null return covers only unloaded pages. An index beyond the list still throws.
        val page = viewModel.getPages().value?.get(pagerView.currentItem) ?: return
        setButtons(page)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // After leaving with RESULT_OK, the item is still passed to super.
            setResult(Activity.RESULT_OK, Intent())
            ActivityCompat.finishAfterTransition(this)
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        restrictLeftSwipeForMandatoryQuestion(position)
    }

    override fun onPageSelected(position: Int) {
        // Hide feedback option...
        hideFeedback()

        // Hide BottomSheetLayout after page swipe...
        hideGlossaryBottomSheet()

        preventFastSkippingOfMandatoryPage(position)
        restrictLeftSwipeForMandatoryQuestion()

        // Make the status bar transparent
        window.statusBarColor = ContextCompat.getColor(this, R.color.transparent)
        isScoreAnimationShow = false
        updateProgressBar(position)

        if (currentFocus != null) {
            hideKeyboard()
        }

        var fragment: BasicPageFragment?
        var fragmentPosition = position

        // Check if fragment is added...
        currentFragment?.let { currentItem ->
            if (!currentItem.isAdded) return

            // When a fragment item is switched then pause the video
            if (currentItem is VideoPageFragment) {
                currentItem.videoGoToBackground()
            }

            // The direction is judged against the last recorded position. The earlier page is
            // posted only when moving forward.
            if (currentPosition < fragmentPosition) {
                gifSettingsPrivious()
                postPreviouslyScrolledPage(currentItem)
            } else if (currentPosition > fragmentPosition) {
                gifSettingsNext()
            }
            // currentPosition changes only when a current fragment exists. Until the first
            // fragment is set it stays 0.
            currentPosition = position
        }

        // Find fragment of current pager item
        fragment = (pagerView?.adapter as? ScreenSlidePagerAdapter)?.pageReferenceMap?.get(
            fragmentPosition
        ) as? BasicPageFragment

        // If the adapter has no fragment for this position yet, currentFragment keeps the previous
        // page and no buttons are updated.
        fragment?.let {
            currentFragment = it

            loadingProgressViewPages?.visibility = View.GONE

            // Get pages
            val pages = viewModel.getPages().value ?: return

            // Update buttons for the selected page
            if (pages.isNotEmpty()) {
                // This assumes the page list and the pager items share the same indexes.
                val page = pages[position]
                setButtons(page)
            }

            // Set active page sequence
            viewModel.activePageSequence.let { liveData ->
                if (liveData.value == null || liveData.value != fragmentPosition) {
                    // LiveData notifies observers on every assignment, so the value is written
                    // only when it changes.
                    liveData.value = fragmentPosition
                }
            }

            hideGlossaryBottomSheet()
        }
    }

    companion object {
        private const val TAG = "Pages"
        private const val CONST_DELAY_200L: Long = 200
        /**
         * The button bar appears 2000 ms after creation.
         */
        private const val CONST_LONG_DELAY: Long = 2000
    }
}
