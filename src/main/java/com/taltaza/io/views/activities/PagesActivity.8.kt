package com.taltaza.io.views.activities

import android.content.DialogInterface
import android.graphics.PorterDuff
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.a_2
import androidx.fragment.app.Fragment
import androidx.fragment.app.g0_2
import androidx.fragment.app.x_2
import androidx.viewpager.widget.ViewPager
import com.taltaza.io.R
import com.taltaza.io.extensions.HtmlTextView
import com.taltaza.io.extensions.isPhoneRtl
import com.taltaza.io.extensions.onClick
import com.taltaza.io.models.AnswerState
import com.taltaza.io.models.Chapter
import com.taltaza.io.models.CustomTheme
import com.taltaza.io.models.Page
import com.taltaza.io.models.pageAnswerState
import com.taltaza.io.util.atLeastAPI
import com.taltaza.io.util.captureTagsAndRemove
import com.taltaza.io.views.fragments.pages.AssignFragment
import com.taltaza.io.views.fragments.pages.BasicPageFragment
import com.taltaza.io.views.fragments.pages.EmbedFragment
import com.taltaza.io.views.fragments.pages.EssayFragment
import com.taltaza.io.views.fragments.pages.InfoSpotFragment
import com.taltaza.io.views.fragments.pages.LikertFragment
import com.taltaza.io.views.fragments.pages.MultiChoiceFragment
import com.taltaza.io.views.fragments.pages.MultiChoiceImageFragment
import com.taltaza.io.views.fragments.pages.RankingFragment
import com.taltaza.io.views.fragments.pages.ScorePageFragment
import com.taltaza.io.views.fragments.pages.VideoPageFragment
import com.taltaza.io.views.widgets.LottieView
import com.taltaza.io.views.widgets.MyCustomViewPager
import com.taltaza.io.views.widgets.SegmentProgressBar
import com.google.android.material.bottomsheet.BottomSheetBehavior

class PagesActivity : BaseActivity(),
    ViewPager.j_2,
    PageControllerInterface,
    DialogInterface.OnDismissListener {

    private var buttonBarIsAnimating = false
    private var buttonBarIsVisible = false
    private var currentFragment: BasicPageFragment? = null
    private var screenIsImmersive = false
    private var isVisiting: Boolean? = null

    private var mainTutorialIsShown = false

    fun setMainTutorialIsShown(mainTutorialIsShown: Boolean) {
        this.mainTutorialIsShown = mainTutorialIsShown
    }

    /**
     * Both bottom sheets are closed each time the screen starts.
     */
    override fun onStart() {
        super.onStart()

        hideGlossaryBottomSheet()
        hideFeedback()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Immersion is re-applied only on gaining focus, and only when neither the feedback nor
        // the info dialog is attached.
        if (supportFragmentManager.k0("feedbackdialog") == null
            && supportFragmentManager.k0("infodialog") == null && hasFocus
        ) {
            showHideImmersion()
        }
    }

    override fun setTheme(theme: CustomTheme) {
        // Not used on this screen
    }

    private var isScoreAnimationShow = false

    override fun showFeedback(page: Page, updateTime: String?) {
        showFeedbackHelper(page, updateTime)
        // The content is filled in before the sheet is expanded, so it opens already populated.
        BottomSheetBehavior.from(findViewById<ConstraintLayout>(R.id.bottom_sheet_feedback)).state = BottomSheetBehavior.STATE_EXPANDED
    }

    fun showFeedbackHelper(page: Page, updateTime: String?) {
        findViewById<ProgressBar>(R.id.loadingProgressViewPages)?.visibility = View.GONE
        findViewById<ImageView>(R.id.retryButtonFeedBack)?.onClick {
            hideFeedback()
        }

        findViewById<ImageView>(R.id.closeButtonFeedBack)?.onClick {
            hideFeedback()
            // The score dialog is raised before moving to the next page, and only when the score
            // animation flag is set. Retry only closes the sheet and stays on the page.
            if (isScoreAnimationShow) {
                showScoreEarnDialog(page.score)
            }
            moveToNextPage(page)
        }

        findViewById<MyCustomViewPager>(R.id.pagerView)?.onClick {
            hideFeedback()
        }

        if (isPhoneRtl) {
            mirrorDrawable(findViewById(R.id.closeButtonFeedBack))
        }

        // The phone-specific flag takes precedence over the general one. If both are missing, the
        // page is treated as not requiring a correct answer.
        var mandatoryCorrect: Boolean = page.data?.phoneMandatoryCorrect ?: page.data?.mandatoryCorrect ?: false
        val visualFeedBackAvailable: Boolean = page.data?.visualFeedback ?: false

        if (visualFeedBackAvailable) {
            if (page.type == Page.PageType.OrderImage)
                loadGridForOrderImage(page)
            else
                loadGrid(page)
        } else {
            findViewById<GridLayout>(R.id.choicesVisualFeedbackGrid)?.visibility = View.GONE
        }

        val updatedPageScoreCalcAnswer = page.pageAnswerState
        when (updatedPageScoreCalcAnswer) {
            // Essay, PhotoEssay and Likert pages never show a correct or incorrect verdict. They
            // get the neutral feedback instead.
            AnswerState.Correct ->
                if (page.type != Page.PageType.Essay && page.type != Page.PageType.PhotoEssay && page.type != Page.PageType.Likert)
                    showCorrect(page, updateTime)
                else showNeutral(page)

            AnswerState.InCorrect
            ->
                if (page.type != Page.PageType.Essay && page.type != Page.PageType.PhotoEssay && page.type != Page.PageType.Likert)
                    showIncorrect(page, mandatoryCorrect)
                else showNeutral(page)
            // With no answer state, only a Likert page that requires a correct answer shows the
            // mandatory message.
            AnswerState.None ->
                if (page.type == Page.PageType.Likert && mandatoryCorrect)
                    showMandatory(page)
                else showNeutral(page)

            else -> {}
        }

    }

    fun showGlossaryBottomSheet(glossaryTag: Page.GlossaryTag) {
        findViewById<TextView>(R.id.glossaryName).text = glossaryTag.replaceWith
        findViewById<HtmlTextView>(R.id.glossaryMeaning).setHtmlText(
            glossaryTag.meaning.captureTagsAndRemove("pl")
        )
        BottomSheetBehavior.from(findViewById<ConstraintLayout>(R.id.bottom_sheet_glossary)).state = BottomSheetBehavior.STATE_EXPANDED
    }

    /**
     * Does nothing while isVisiting is still null. A show is skipped when the bar is already
     * visible, and a hide is skipped while an animation is running. In visiting mode the bar is
     * only made invisible, never animated.
     */
    fun showHideButtonBar(visible: Boolean) {
        if (isVisiting == false) {
            if (visible && !buttonBarIsVisible) {
                getShowAnim().k()
                buttonBarIsAnimating = true
            } else if (!visible && !buttonBarIsAnimating && buttonBarIsVisible) {
                getHideAnim().k()
                buttonBarIsAnimating = true
                buttonBarIsVisible = false
            }
        } else if (isVisiting == true) {
            findViewById<ConstraintLayout>(R.id.buttonBar)?.visibility = View.INVISIBLE
        }
    }

    /**
     * Because this is always false, showHideImmersion only ever takes its last branch: system UI
     * is shown and the immersion button is removed.
     */
    private val immersionEnabled: Boolean = false

    fun showHideImmersion() {
        if (immersionEnabled && !screenIsImmersive) {
            showSystemUI()
        } else if (immersionEnabled && screenIsImmersive) {
            hideSystemUI()
        } else if (!immersionEnabled) {
            showSystemUI()
            findViewById<ImageButton>(R.id.immersionMode).visibility = View.GONE
        }
    }

    fun showhideLoading(loaderVisible: Boolean) {
        if (loaderVisible)
            findViewById<LottieView>(R.id.loadingProgressView)?.visibility = View.VISIBLE
        else
            findViewById<LottieView>(R.id.loadingProgressView)?.visibility = View.GONE
    }

    fun showHeader(opacity: Float, useDefaultColor: Boolean) {
        if (useDefaultColor) {
            window.statusBarColor = a_2.d(this, R.color.transparent)
            setSystemBarTheme(this, false)
            findViewById<LinearLayout>(R.id.airBnbHeader)?.alpha = 0f
            findViewById<ImageButton>(R.id.embedFullScreenButton)?.setColorFilter(a_2.d(this, R.color.black70), PorterDuff.Mode.SRC_IN)
        } else {
            findViewById<LinearLayout>(R.id.airBnbHeader)?.alpha = opacity
            findViewById<View>(R.id.airBnbHeaderUnderLine)?.alpha = opacity
            // Below 0.9 opacity the header is treated as see-through: white icons over a
            // transparent status bar. From 0.9 upward, icons turn dark on a white bar. Light
            // status bars need API 23, so older devices get a black100 bar instead.
            val drawableColor = if (opacity < 0.9f) a_2.d(this, R.color.white)
            else {
                a_2.d(this, R.color.black70)
            }
            if (opacity < 0.9f) {
                window.statusBarColor = a_2.d(this, R.color.transparent)
                setSystemBarTheme(this, true)
            } else {
                if (atLeastAPI(23)) {
                    window.statusBarColor = a_2.d(this, R.color.white)
                    setSystemBarTheme(this, false)
                } else {
                    window.statusBarColor = a_2.d(this, R.color.black100)
                }
            }
            // The tint is skipped for favourite pages, and also when there is no current fragment
            // or page.
            if (currentFragment?.page?.isFavorite == false) {
                findViewById<ImageButton>(R.id.buttonFavorite)?.setColorFilter(drawableColor, PorterDuff.Mode.SRC_IN)
            }
        }
    }

    override fun updatePage(updatedPage: Page) {
        // The first page with the same id is replaced. A new list is assigned so observers of
        // pages are notified. If the id is not found or the list is null, nothing changes.
        val index = viewModel.pages.value?.indexOfFirst { it.id == updatedPage.id } ?: -1
        if (index > -1) {
            val list = viewModel.pages.value?.toMutableList()
            list?.set(index, updatedPage)
            viewModel.pages.value = list?.toList()
        }
    }

    fun updateProgressBar(position: Int) {
        // The counter is 1-based, so position 2 of 5 pages shows "3/5". If the list is null the
        // total falls back to 1. A position outside the range resets the progress bar to 1.
        val pageCount = viewModel.pages.value?.size ?: 1
        findViewById<AppCompatTextView>(R.id.labelPageCounter).text = "${position.inc()}/$pageCount"

        if ((position + 1) in 1..pageCount && (position + 1) >= 1) {
            findViewById<SegmentProgressBar>(R.id.pageProgressView)?.setProgress(position + 1)
        } else
            findViewById<SegmentProgressBar>(R.id.pageProgressView)?.setProgress(1)
    }

    companion object

    // Adapter - pages view pager
    inner class ScreenSlidePagerAdapter constructor(fm: x_2, val chapter: Chapter) : g0_2(fm) {
        /**
         * Keyed by adapter position. Entries are removed in destroyItem, so the map only holds
         * fragments the adapter has not destroyed.
         */
        var pageReferenceMap: MutableMap<Int, Fragment> = mutableMapOf()
        var isLast: Boolean = false
        var progress: Int = 0

        override fun getCount(): Int {
            return viewModel.pages.value?.size ?: 0
        }

        override fun getItem(position: Int): Fragment {
            val page = viewModel.pages.value?.get(position)
            val fragment = getPageFragment(chapter, page!!)
            pageReferenceMap[position] = fragment
            return fragment
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            super.destroyItem(container, position, `object`)
            pageReferenceMap.remove(position)
        }

        /**
         * isLast is read when the fragment is created. Changing it later does not affect fragments
         * that already exist.
         */
        private fun getPageFragment(
            chapter: Chapter,
            page: Page
        ): Fragment {
            // Any page type not listed here falls back to BasicPageFragment.
            return when (page.type) {
                Page.PageType.Likert -> LikertFragment
                    .newInstance(chapter, page, isLast)

                Page.PageType.MultipleChoice -> MultiChoiceFragment
                    .newInstance(chapter, page, isLast)
                Page.PageType.MultipleChoiceImage -> MultiChoiceImageFragment
                    .newInstance(chapter, page, isLast)
                Page.PageType.Video -> VideoPageFragment.newInstance(chapter, page, isLast)
                Page.PageType.PhotoEssay, Page.PageType.Essay -> EssayFragment
                    .newInstance(chapter, page, isLast)
                Page.PageType.Score -> ScorePageFragment.newInstance(chapter, page, isLast)
                Page.PageType.Assign -> AssignFragment.newInstance(chapter, page, isLast)
                Page.PageType.Embed, Page.PageType.Social -> EmbedFragment.newInstance(
                    chapter,
                    page,
                    isLast
                )
                Page.PageType.InfoSpots -> InfoSpotFragment.newInstance(chapter, page, isLast)
                Page.PageType.Ranking,
                Page.PageType.OrderImage,
                Page.PageType.OrderVideo ->
                    RankingFragment.newInstance(chapter, page, isLast)

                else -> BasicPageFragment.newInstance(chapter, page, isLast)
            }
        }

    }
}
