package com.taltaza.io.views.activities

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.taltaza.io.R
import com.taltaza.io.extensions.getSnackbar
import com.taltaza.io.extensions.snack
import com.taltaza.io.getGraph
import com.taltaza.io.models.Page
import com.taltaza.io.models.Response
import com.taltaza.io.models.convertToMobile
import com.taltaza.io.models.fixPageWithNullAnswer
import com.taltaza.io.views.fragments.pages.BasicPageFragment
import com.taltaza.io.views.fragments.pages.VideoPageFragment
import com.taltaza.io.views.widgets.MyCustomViewPager
import com.taltaza.io.views.widgets.SegmentProgressBar
import com.google.android.material.snackbar.Snackbar
import java.util.Collections

class PagesActivity :
    BaseActivity(),
    ViewPager.j_2,
    PageControllerInterface,
    DialogInterface.OnDismissListener {

    private var adapter: ScreenSlidePagerAdapter? = null
    private var currentFragment: BasicPageFragment? = null

    private var openPageId: Long? = null

    private var shouldGoNext: Boolean = false

    private var isVisiting: Boolean? = false

    private fun loadPageLogic() {
        val adapter = this.adapter ?: return

        val pages = getViewModel().pages.value ?: return

        var activePageSequence = getViewModel().activePageSequence.value ?: -1

        // When only visiting, jump to the page that was asked to be opened
        val shouldChangeActivePageSequence = run {
            // The page asked to be opened wins over the stored sequence only when it is in the
            // list. Otherwise the stored sequence, or -1 when there is none, is kept.
            if (isVisiting == true && openPageId != null) {
                val openPageIndex = pages.indexOfFirst { it.id == openPageId }
                if (openPageIndex == -1) {
                    return@run false
                }

                getViewModel().activePageSequence.value = openPageIndex
                activePageSequence = openPageIndex
                true
            } else {
                false
            }
        }

        // if the pages set to zero display an error message and go back
        if (pages.size == 0) {
            Toast.makeText(this, "No pages configured for this chapter", Toast.LENGTH_LONG)
                .show()
            setResult(Activity.RESULT_CANCELED, intent)
            androidx.core.app.b_2.p(this)
        } else {
            // Pages are stored in mobile form with null answers fixed, and the list size stays the
            // same.
            getViewModel().pages.value = pages.map { convertToMobile(it).fixPageWithNullAnswer() }

            val maxProgress = getViewModel().pages.value?.size ?: 0
            findViewById<SegmentProgressBar>(R.id.pageProgressView)?.apply { max = maxProgress }

            adapter.apply { progress = 1 }
            findViewById<MyCustomViewPager>(R.id.pagerView)?.setAdapter(adapter)
            if (activePageSequence == -1) {
                updateProgress()
            }
        }
        findViewById<ProgressBar>(R.id.loadingProgressViewPages)?.apply { visibility = View.GONE }

        if (activePageSequence != -1) {
            var selectedItemNo: Int = -1
            var isActivePageFavorite = false

            // After the sequence is replaced by a list index, pages are matched on sequence ==
            // index + 1. For example, open page index 2 selects the page whose sequence is 3.
            val offset = if (shouldChangeActivePageSequence) { 1 } else { 0 }

            pages.forEachIndexed { index, value ->
                if (value.sequence == activePageSequence + offset) {
                    selectedItemNo = index
                    // A page with a null favourite flag keeps the value found so far, which starts
                    // as false.
                    isActivePageFavorite = value.isFavorite ?: isActivePageFavorite
                }
            }

            if (selectedItemNo != -1) { // a page with the wanted sequence was found
                // Progress is one ahead of the sequence, e.g. sequence 4 gives progress 5. The
                // same sequence value is then used directly as the pager position and as the index
                // into pages.
                adapter.apply { progress = activePageSequence + 1 }.also {
                    adapter.notifyDataSetChanged() // notifies for updating all fragments
                    updateProgressBar(activePageSequence)
                    findViewById<MyCustomViewPager>(R.id.pagerView)?.setCurrentItem(
                        activePageSequence,
                        false
                    )
                    setButtons(pages[activePageSequence])
                    toggleFavoriteStar(isActivePageFavorite)
                }
            }
        } else { // if no saved page, the previous button on the toolbar moves the pager back
            findViewById<ImageView>(R.id.buttonPreviousButtonBar)?.setOnClickListener {
                animatePagerTransition(false, null)
                hideGlossaryBottomSheet()
            }
        }

        restrictLeftSwipeForMandatoryQuestion()
        restrictSwipeIfOnlyVisiting()
        getViewModel().getNextChapter()
    }

    /**
     * Requires the chapter to be set, or this throws. It must run before loadPageLogic, which
     * returns without an adapter.
     */
    private fun loadViewPager() {
        adapter =
            ScreenSlidePagerAdapter(
                supportFragmentManager,
                getViewModel().chapter!!
            )

        findViewById<MyCustomViewPager>(R.id.pagerView)?.setAdapter(adapter)
        findViewById<MyCustomViewPager>(R.id.pagerView)?.addOnPageChangeListener(this)

        // Keeps three pages on each side of the current one alive, so nearby fragments keep their
        // state.
        findViewById<MyCustomViewPager>(R.id.pagerView)?.offscreenPageLimit = 3
    }

    private fun mirrorDrawable(imageView: ImageView?) {
        // A 180 degree turn around the Y axis mirrors the image horizontally.
        imageView?.rotationY = 180f
    }

    private fun pageHasBlackHeader(page: Page): Boolean {
        // Image page in which text is included in the image
        val imagePageWithTitleInImage =
            page.type == Page.PageType.Image &&
                    (page.title == null || page.title.isEmpty())

        return imagePageWithTitleInImage ||
                pageIsInteractionPage(page)
    }

    /**
     * && binds tighter than ||, so an image page counts only with a non-empty title. That is the
     * opposite of the black-header case.
     */
    private fun pageHasWhiteHeader(page: Page): Boolean {
        return page.type == Page.PageType.Embed ||
                page.type == Page.PageType.Social ||
                page.type == Page.PageType.Essay ||
                page.type == Page.PageType.Image &&
                (page.title != null && page.title.isNotEmpty()) ||
                page.type == Page.PageType.PhotoEssay ||
                page.type == Page.PageType.Record ||
                page.type == Page.PageType.Score ||
                page.type == Page.PageType.Social ||
                page.type == Page.PageType.Text
    }

    private fun pageIsInteractionPage(page: Page): Boolean {
        return page.type == Page.PageType.MultipleChoice ||
                page.type == Page.PageType.MultipleChoiceImage ||
                page.type == Page.PageType.Ranking ||
                page.type == Page.PageType.OrderImage ||
                page.type == Page.PageType.OrderVideo ||
                page.type == Page.PageType.Assign ||
                page.type == Page.PageType.Likert
    }

    /**
     * Likert is an interaction page but does not require a check.
     */
    private fun pageRequiresCheck(pageType: Page.PageType): Boolean {
        return when (pageType) {
            Page.PageType.MultipleChoice,
            Page.PageType.MultipleChoiceImage,
            Page.PageType.Assign,
            Page.PageType.Ranking,
            Page.PageType.OrderImage,
            Page.PageType.OrderVideo -> true
            else -> false
        }
    }

    private fun postFavoritePage() {
        // This is a list equality check, so any empty list returns here. A null list does not.
        if (getViewModel().pages.value == Collections.emptyList<Page>()) {
            return
        }

        // The fragment at the pager's current position is taken from the adapter's reference map.
        // If it is not a BasicPageFragment, nothing is sent or logged.
        currentFragment = findViewById<MyCustomViewPager>(R.id.pagerView)?.let { myCustomViewPager ->
            (
                    (
                            myCustomViewPager.adapter as? ScreenSlidePagerAdapter
                            )?.pageReferenceMap?.get(myCustomViewPager.currentItem) as? Fragment
                    ) as? BasicPageFragment
        } ?: return

        val currentPage = currentFragment?.page ?: return
        val chapterId = getViewModel().chapter?.id ?: return
        // The request asks for the opposite of the current state. When that state is null no
        // request is sent, but the analytics event below is still logged.
        val isFavorite = currentPage.isFavorite?.not()

        if (isFavorite != null) {
            getStoryService().postFavoritePage(
                chapterId,
                currentPage.id,
                isFavorite,
                favoriteResponse@{ (newestPage, error): Response<Page> ->
                    if (newestPage != null) {
                        // The fragment gets the mobile form of the returned page, while updatePage
                        // receives it as returned.
                        var mobilePage = convertToMobile(newestPage)
                        currentFragment?.page = mobilePage

                        updatePage(newestPage)
                        handleAnswer(mobilePage)
                        // A response without a favourite flag updates the page but shows no
                        // snackbar.
                        val favorite = newestPage.isFavorite ?: return@favoriteResponse
                        currentFragment?.view?.let { view ->
                            if (favorite) {
                                getSnackbar(this, view, getString(R.string.favorites_page_added), Snackbar.LENGTH_LONG).setAction("Open favorites") {
                                    this.startActivity(Intent(this, FavoritesActivity()::class.java))
                                }.show()
                            } else {
                                getSnackbar(
                                    this,
                                    view,
                                    getString(R.string.favorites_page_is_removed),
                                    Snackbar.LENGTH_LONG
                                ).setAction("Open favorites") {
                                    this.startActivity(Intent(this, FavoritesActivity()::class.java))
                                }.show()
                            }
                        }
                    } else {
                        // On failure the server error stays on screen until dismissed.
                        Log.e("postFavoritePage", error?.toString() ?: "Request failed without exception")
                        currentFragment?.view?.let { view ->
                            view.snack(
                                getString(R.string.error_server),
                                Snackbar.LENGTH_INDEFINITE
                            )
                        }
                    }
                })
        }

        getGraph(this).analyticsService.logAnalyticsEvent(this, "pressed_favorite_star")
    }

    private fun postPreviouslyScrolledPage(currentFragment: BasicPageFragment?) {
        if (getViewModel().pages.value != null) {
            currentFragment?.let { pageReference ->
                (pageReference as? VideoPageFragment)?.videoGoToBackground()
                pageReference.page?.let { page ->
                    page.type?.let { pageType ->
                        if (!pageReference.isSubmitted) {
                            // Unsubmitted pages are posted when the user leaves them, and
                            // submitted pages are not posted again.
                            pageReference.postPage()
                        }
                        pageRequiresCheck(pageType)
                    }
                }
            }

            hideGlossaryBottomSheet()
        }
    }

    /**
     * Moves the pager back when the previous page is mandatory and moving on was not
     * allowed through 'shouldGoNext'. Afterwards 'shouldGoNext' is reset.
     */
    private fun preventFastSkippingOfMandatoryPage(currentItem: Int) {
        val pageCount = getViewModel().pages.value?.size ?: return
        // The bounds keep currentItem - 1 a valid index into pages, and the first page has no
        // previous page to check.
        if (pageCount > findViewById<MyCustomViewPager>(R.id.pagerView).currentItem &&
            findViewById<MyCustomViewPager>(R.id.pagerView).currentItem > 0
        ) {
            val previousPage = getViewModel().pages.value?.let { list ->
                list[findViewById<MyCustomViewPager>(R.id.pagerView).currentItem - 1]
            } ?: return

            // Only an explicit true blocks skipping; a null flag or null data lets it pass.
            val shouldNotSkipPage: Boolean = previousPage.data?.mandatoryCorrect == true

            // Steps the pager back one page unless moving on was allowed.
            if (shouldNotSkipPage && !shouldGoNext) {
                findViewById<MyCustomViewPager>(R.id.pagerView)
                    .setCurrentItem(findViewById<MyCustomViewPager>(R.id.pagerView).currentItem - 1)
            }
        }

        // Always reset, so one permission covers only one page change.
        shouldGoNext = false
    }

    private fun rectangleShowCase(button: View, title: String): uk.co.deanwild.materialshowcaseview.g_2 {
        return uk.co.deanwild.materialshowcaseview.g_2.d_2(this)
            .h(
                getString(R.string.skip_showview)
            )
            .i(button)
            .e(Color.GREEN)
            .f(Color.argb(220, 0, 0, 0))
            .d(getString(R.string.got_it_showview))
            .b()
            .k()
            .c(title)
            .a()
    }

    private fun restrictLeftSwipeForMandatoryQuestion() {
        getViewModel().pages.value?.size?.apply {
            if (this > findViewById<MyCustomViewPager>(R.id.pagerView).currentItem) {
                val page =
                    getViewModel().pages.value?.get(
                        findViewById<MyCustomViewPager>(R.id.pagerView).currentItem
                    ) ?: return
                // A mandatory page blocks only the left swipe, and a null flag leaves it allowed.
                val swipeRestricted: Boolean = page.data?.mandatoryCorrect ?: false

                findViewById<MyCustomViewPager>(R.id.pagerView)
                    .setLeftSwipeAllowed(!swipeRestricted)
            }
        }

    }

    /**
     * Same rule as above, but for a given position instead of the pager's current item.
     */
    private fun restrictLeftSwipeForMandatoryQuestion(currentItem: Int) {
        try {
            getViewModel().pages.value?.size?.apply {
                if (this > currentItem) {
                    val page = getViewModel().pages.value?.get(currentItem) ?: return
                    val swipeRestricted: Boolean = page.data?.mandatoryCorrect ?: false
                    findViewById<MyCustomViewPager>(R.id.pagerView)?.setLeftSwipeAllowed(!swipeRestricted)
                }
            }
        } catch (exception: Exception) {
            // Errors here are ignored
        }
    }

    private fun restrictSwipeIfOnlyVisiting() {
        getViewModel().pages.value?.size?.apply {
            if (this > findViewById<MyCustomViewPager>(R.id.pagerView).currentItem) {
                val currentPage =
                    getViewModel().pages.value?.get(
                        findViewById<MyCustomViewPager>(
                            R.id.pagerView
                        ).currentItem
                    ) ?: return

                // A null visiting flag counts as not visiting. Swipe is only ever turned off here,
                // never turned back on.
                val swipeRestricted = isVisiting ?: false

                if (swipeRestricted) {
                    findViewById<MyCustomViewPager>(R.id.pagerView)
                        ?.setSwipeAllowed(!swipeRestricted)
                }
            }
        }
    }
}
