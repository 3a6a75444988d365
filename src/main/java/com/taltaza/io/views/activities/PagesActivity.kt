/*
 * Shows the pages of one chapter in a swipeable pager and manages the screen around the selected
 * page: its header colours, button bar, feedback and glossary bottom sheets, favourite star and
 * showcase tutorials. onCreate reads the chapter, story, open-page and visiting flags, and
 * initLayout builds the adapter, which creates one fragment per page by type. loadData then loads
 * pages into the view model, and loadPageLogic normalises them and picks the starting page. The
 * pages LiveData, activePageSequence, currentFragment and the adapter's pageReferenceMap are the
 * shared state that every path reads. Page changes run through onPageSelected and setButtons,
 * while page fragments report back through the PageControllerInterface overrides (showFeedback,
 * moveToNextPage, updatePage, handleAnswer and the score calculations).
 */
package com.taltaza.io.views.activities

import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Outline
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.view.animation.TranslateAnimation
import android.widget.CompoundButton
import android.widget.GridLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import com.taltaza.io.BuildConfig
import com.taltaza.io.R
import com.taltaza.io.extensions.CustomShapeBlurView
import com.taltaza.io.extensions.HtmlTextView
import com.taltaza.io.extensions.dpiTopx
import com.taltaza.io.extensions.getDpiTopx
import com.taltaza.io.extensions.getSnackbar
import com.taltaza.io.extensions.gone
import com.taltaza.io.extensions.hideKeyboard
import com.taltaza.io.extensions.inflate
import com.taltaza.io.extensions.isPhoneRtl
import com.taltaza.io.extensions.observe
import com.taltaza.io.extensions.observeNonNull
import com.taltaza.io.extensions.observeOnce
import com.taltaza.io.extensions.onClick
import com.taltaza.io.extensions.setMargins
import com.taltaza.io.extensions.snack
import com.taltaza.io.extensions.visible
import com.taltaza.io.extensions.visibleOrGone
import com.taltaza.io.extensions.visibleOrInvisible
import com.taltaza.io.getCourseTheme
import com.taltaza.io.getGraph
import com.taltaza.io.models.AnswerState
import com.taltaza.io.models.Chapter
import com.taltaza.io.models.CustomTheme
import com.taltaza.io.models.Page
import com.taltaza.io.models.Response
import com.taltaza.io.models.convertToMobile
import com.taltaza.io.models.fixPageWithNullAnswer
import com.taltaza.io.models.getContrastColor
import com.taltaza.io.models.getContrastContrastColor
import com.taltaza.io.models.getContrastTextColor
import com.taltaza.io.models.getPageAnswerState
import com.taltaza.io.models.getPrimaryColor
import com.taltaza.io.models.getPrimaryContrastColor
import com.taltaza.io.models.isDraft
import com.taltaza.io.models.pageAnswerState
import com.taltaza.io.services.StoryService
import com.taltaza.io.util.GlideUrlWithQueryParameter
import com.taltaza.io.util.animate
import com.taltaza.io.util.atLeastAPI
import com.taltaza.io.util.captureTagsAndRemove
import com.taltaza.io.util.parseDate
import com.taltaza.io.viewmodel.PagesViewModel
import com.taltaza.io.viewmodel.ViewModelFactory
import com.taltaza.io.views.fragments.ChapterFinishedFragment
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
import com.taltaza.io.views.widgets.ThemingTextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.snackbar.Snackbar
import com.pawegio.kandroid.runDelayedOnUiThread
import kotlinx.android.synthetic.main.activity_pages.*
import kotlin.random.Random
import java.util.Collections
import java.util.Date
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig

/**
 * Being its own pager listener lets onPageSelected and onPageScrolled drive swipe rules and header
 * state, the controller interface is the channel page fragments call back through, and the dismiss
 * listener re-applies setButtons after a dialog closes.
 */
class PagesActivity : BaseActivity(), ViewPager.OnPageChangeListener, PageControllerInterface, DialogInterface.OnDismissListener {
    /**
     * Created in loadViewPager during initLayout; loadPageLogic and updateProgress return early
     * while it is still null.
     */
    private var adapter: ScreenSlidePagerAdapter? = null
    /**
     * Set to true when a show or hide spring starts and back to false by the end listeners added
     * in initLayout; showHideButtonBar uses it so a hide cannot start over a running animation.
     */
    private var buttonBarIsAnimating = false
    /**
     * Tracks whether the button bar is on screen; the show animation's end listener sets it, while
     * hiding clears it at the start.
     */
    private var buttonBarIsVisible = false
    /**
     * Fragment of the selected pager item, taken from pageReferenceMap in onPageSelected,
     * showTutorial, postFavoritePage and setButtons; it can point at an older page until one of
     * these runs.
     */
    private var currentFragment: BasicPageFragment? = null
    /**
     * Set by showCorrect when the course shows a leaderboard and the answer has no update time
     * yet; the feedback close button then opens the score dialog. Reset on every page change and
     * in moveToNextPage.
     */
    private var isScoreAnimationShow = false
    /**
     * Keeps the introduction tutorial to one run per activity instance; fragments can read or
     * change it through the public getter and setter.
     */
    private var mainTutorialIsShown = false
    /**
     * Id from the "open_page" extra; loadPageLogic uses it only when isVisiting is true.
     */
    private var openPageId: Long? = null
    /**
     * Set by moveToNextPage so the next page change is allowed past a mandatory page;
     * preventFastSkippingOfMandatoryPage consumes it and resets it to false.
     */
    private var shouldGoNext = false
    private val TAG = "PAGES ACTIVITY"
    /**
     * Resolved lazily from the app graph on first use, which is the favourite request.
     */
    private val storyService: StoryService by lazy {
        getGraph().storyService
    }
    /**
     * Last position recorded by onPageSelected; it starts at -1 and changes only while a current
     * fragment exists, so it decides whether a page change moved forward or back.
     */
    private var currentPosition: Int = -1
    /**
     * Toggled from the system UI flags when the immersion button is pressed and read by
     * showHideImmersion.
     */
    private var screenIsImmersive = false

    /**
     * With this fixed at false, showHideImmersion always takes its last branch: system UI shown
     * and the immersion button hidden.
     */
    private val immersionEnabled: Boolean = false
    /**
     * Written by setHeaderByPageType and the immersion button; showSystemUI reads it to drop the
     * light status bar flag so icons stay readable on a dark header.
     */
    private var darkMode = false
    /**
     * The first updateProgress call jumps straight to the computed page; later calls animate one
     * page forward instead.
     */
    private var pageLoadFirstTime = true

    /**
     * Read from the "is_visiting" extra with false as default; when true the button bar is hidden,
     * swiping is disabled and back leaves the screen at once. It is null only before onCreate
     * reads it.
     */
    private var isVisiting: Boolean? = null

    /**
     * Lazy because buttonBar exists only after setContentView; it is started from
     * showHideButtonBar and its end listener is added in initLayout.
     */
    private val showAnim by lazy {
        animate(this, buttonBar, 0f, 1f, 1500f, DynamicAnimation.TRANSLATION_Y)
    }
    /**
     * Same spring on the button bar's Y translation as showAnim, but given 80dp converted to
     * pixels through dpiTopx in place of 0.
     */
    private val hideAnim by lazy {
        animate(this, buttonBar, 80.dpiTopx.toFloat(), 1f, 1500f, DynamicAnimation.TRANSLATION_Y)
    }
    /**
     * ViewModelProviders ties the view model to this activity, so loaded pages and the active
     * sequence outlive a configuration change and loadData can skip the fetch.
     */
    private val viewModel: PagesViewModel by lazy {
        ViewModelProviders.of(this, ViewModelFactory.getInstance(this)).get(PagesViewModel::class.java)
    }

    /**
     * Switches the feedback sheet between its result layout and its prompt layout. VISIBLE shows
     * the result title, hides the content title and makes the explanation white for the coloured
     * background. Any other value applies that visibility to the result title, shows the content
     * title and forces the explanation black and visible. Callers that then hide the explanation,
     * such as showMandatory, must do so after this call.
     */
    private fun displayHeader(viz: Int = View.VISIBLE) {
        resultTextView?.apply {
            visibility = viz
        }
        if (viz == View.VISIBLE) {
            contentTitle?.visibility = View.INVISIBLE
            informationView?.setTextColor(Color.WHITE)
        } else {
            contentTitle?.visibility = View.VISIBLE
            informationView?.setTextColor(Color.BLACK)
            informationView?.visibility = View.VISIBLE
        }
    }

    /**
     * A page counts unless excludeFromTotalScore is exactly true. Traced: null gives (true &&
     * false), negated true; false gives false, negated true; true gives (true && true), negated
     * false.
     */
    private fun answerShouldBeIncludedInScore(page: Page) =
        !(page.data?.excludeFromTotalScore != false && page.data?.excludeFromTotalScore != null)

    /**
     * Shows or hides the full-screen embed layout and re-applies the header for the current page,
     * with the flag passed as the explicit dark setting.
     */
    private fun embedCloseButtonVisible(visible: Boolean = true) {
        // After 200 ms the shine button's X offset is reset to -40dp and an X-translation spring
        // is started on it.
        if (visible) runDelayedOnUiThread(200) {
            shineEmbedButton?.translationX = (-40f).dpiTopx
            animate(this@PagesActivity, shineEmbedButton, 40f.dpiTopx, 1f, 100f, DynamicAnimation.TRANSLATION_X).start()
        }
        embedFullScreenLayout?.visibleOrGone(visible)
        // getOrNull avoids an index error when the pager position is past the end of the list or
        // the list is still null.
        viewModel.pages?.value?.getOrNull(pagerView.currentItem)?.run {
            setHeaderByPageType(this, visible)
        }
    }

    private fun initClicks() {
        // The next button submits the visible page: it marks the page submitted, stops its GIF,
        // sends video to the background, posts the answer and closes the glossary sheet.
        buttonNextButtonBar?.onClick {
            if (viewModel.pages.value != null) {
                // When no current fragment is known yet, instantiateItem returns the adapter's
                // fragment for the current position.
                val fragment: BasicPageFragment? = currentFragment
                    ?: (adapter?.instantiateItem(pagerView, pagerView.currentItem) as? BasicPageFragment)

                // Marking the fragment submitted stops postPreviouslyScrolledPage from posting the
                // same answer again when the user swipes on.
                fragment?.isSubmitted = true
                fragment?.stopGifAnimation()

                if (fragment is VideoPageFragment) {
                    fragment.videoGoToBackground()
                }

                //*** CHECKING IF ANSWER CORRECT **/
                fragment?.page?.type?.let {
                    // The fragment posts its own answer; a page without a type is not posted.
                    fragment.postPage()
                    pageRequiresCheck(it)
                }
                hideGlossaryBottomSheet()
            }
        }

        // Outside full-screen embeds the back arrow leaves with RESULT_CANCELED; in full screen it
        // goes through onBackPressed, which only leaves full screen.
        buttonPageBack?.onClick {
            if (viewModel?.fullscreen?.value != true) {
                setResult(RESULT_CANCELED, intent)
                ActivityCompat.finishAfterTransition(this)
            } else
                onBackPressed()
        }

        // Same action as the star listener that setButtons sets again for each page.
        buttonFavorite?.onClick {
            postFavoritePage()
        }
    }

    /**
     * Picks a random line from the feedback string array for the state; callers pass only Correct
     * or InCorrect, the two states with a non-empty array.
     */
    private fun getTitle(answerState: AnswerState) = when (answerState) {
        AnswerState.Correct   -> resources.getStringArray(R.array.feedback_correct)
        AnswerState.InCorrect -> resources.getStringArray(R.array.feedback_incorrect)
        else                  -> arrayOf<String>()
    }.random(Random.Default)

    /**
     * Starts the GIF of the current item and stops the one at currentItem - 1. onPageSelected
     * calls it when the position moved back. The try block swallows any exception, such as one
     * from instantiateItem at index -1.
     */
    private fun gifSettingsNext() {
        try {
            val currentFragment: BasicPageFragment? = ((adapter?.instantiateItem(pagerView, pagerView.currentItem)) as? BasicPageFragment)
            currentFragment?.startGifAnimation()
            val previousFragment: BasicPageFragment? = ((adapter?.instantiateItem(pagerView, pagerView.currentItem - 1)) as? BasicPageFragment)
            previousFragment?.stopGifAnimation()
        } catch (e: Exception) {
        }
    }

    /**
     * Starts the GIF of the current item and stops the one at currentItem + 1; onPageSelected
     * calls it when the position moved forward. Any exception is swallowed.
     */
    private fun gifSettingsPrivious() {
        try {
            val currentFragment: BasicPageFragment? = ((adapter?.instantiateItem(pagerView, pagerView.currentItem)) as? BasicPageFragment)
            currentFragment?.startGifAnimation()
            val previousFragment: BasicPageFragment? = ((adapter?.instantiateItem(pagerView, pagerView.currentItem + 1)) as? BasicPageFragment)
            previousFragment?.stopGifAnimation()
        } catch (e: Exception) {
        }
    }

    /**
     * When the system reports visibility flags with bit 4 clear, the chosen immersion state is
     * re-applied through showHideImmersion.
     */
    private fun initImmersionMode() {
        window.decorView.setOnSystemUiVisibilityChangeListener { flags ->
            if (flags and 4 == 0) {
                showHideImmersion()
            }
        }
    }

    /**
     * Setting STATE_HIDDEN closes the feedback sheet; onBackPressed checks for STATE_EXPANDED to
     * decide whether back should do this.
     */
    private fun hideFeedback() {
        BottomSheetBehavior.from(bottom_sheet_feedback).apply {
            state = BottomSheetBehavior.STATE_HIDDEN
        }
    }

    /**
     * Closes the glossary sheet; it is called on every page change, start and submit so a glossary
     * entry never stays open over another page.
     */
    private fun hideGlossaryBottomSheet() {
        BottomSheetBehavior.from(bottom_sheet_glossary).apply {
            state = BottomSheetBehavior.STATE_HIDDEN
        }
    }

    /**
     * Lays content under the status bar and hides it. It is reached only when immersion is enabled
     * and the screen is immersive.
     */
    private fun hideSystemUI() {
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                // Set the content to appear under the system bars so that the
                // content doesn't resize when the system bars hide and show.
                .or(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)

                // Hide the status bar
                .or(View.SYSTEM_UI_FLAG_FULLSCREEN)

        // With the status bar hidden, the header controls sit 8dp from the top, against 20dp in
        // showSystemUI.
        immersionMode?.setImageResource(R.drawable.ic_show_status_bar)
        buttonPageBack?.setMargins(4.dpiTopx, 8.dpiTopx, 0, 0)
        pagesRightTopButtons?.setMargins(0, 8.dpiTopx, 8.dpiTopx, 0)
        airBnbHeader?.setMargins(0, 0, 0, 0)
        // Publishes the immersion state; showSystemUI writes false.
        viewModel.immersionMode.value = true
    }

    /**
     * One-time screen setup in onCreate: it needs viewModel.chapter set because loadViewPager
     * dereferences it with !!.
     */
    private fun initLayout() {

        window.navigationBarColor = ContextCompat.getColor(this, R.color.black100)
        // Before Android M the status bar cannot have dark icons, so a translucent dark bar is
        // used in place of a transparent one.
        window.statusBarColor = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            ContextCompat.getColor(this, R.color.black30)
        } else {
            ContextCompat.getColor(this, R.color.transparent)
        }

        // In right-to-left locales the pager is mirrored with rotationY and both arrows are turned
        // by 180 degrees, so swipe direction and arrow direction match the reading order.
        if (isPhoneRtl()) {
            findViewById<MyCustomViewPager>(R.id.pagerView)?.rotationY = 180F
            findViewById<ImageView>(R.id.buttonNextButtonBar)?.rotation = 180F
            findViewById<ImageView>(R.id.buttonPreviousButtonBar)?.rotation = 180F
        }

        // Both arrow buttons get a rounded outline whose rectangle is read from the next button's
        // drawing bounds each time an outline is requested.
        val outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                val rect = Rect()
                findViewById<ImageView>(R.id.buttonNextButtonBar)?.getDrawingRect(rect)
                outline.setRoundRect(
                    rect,
                    100F
                )
            }
        }
        findViewById<ImageView>(R.id.buttonNextButtonBar)?.outlineProvider = outlineProvider
        findViewById<ImageView>(R.id.buttonPreviousButtonBar)?.outlineProvider = outlineProvider

        val course = userPrefs.course

        val courseTheme = course?.theme
        // The adapter must exist before loadData, since loadPageLogic returns early without it.
        loadViewPager()

        // Sets the activity title from the chapter, which is null only if no chapter was set.
        title = viewModel.chapter?.title

        // The segment bar starts at the first segment until pages load and updateProgressBar runs.
        findViewById<SegmentProgressBar>(R.id.pageProgressView)?.setProgress(1)
        findViewById<ProgressBar>(R.id.loadingProgressViewPages)?.visibility = View.GONE

        // The end listeners keep the flags in step with the springs; without them
        // showHideButtonBar would treat the bar as always animating.
        showAnim.addEndListener { _, _, _, _ ->
            buttonBarIsAnimating = false
            buttonBarIsVisible = true
        }

        hideAnim.addEndListener { _, _, _, _ ->
            buttonBarIsAnimating = false
            buttonBarIsVisible = false
        }

        // Immersion is applied once here and again on focus changes and when fullscreen changes.
        initImmersionMode()
        showHideImmersion()
        setChapterHeader()
    }

    /**
     * Loads pages and attaches the observers that keep the screen in step with the view model.
     * Pages are fetched only when the view model has none, as on first creation; a retained view
     * model after rotation goes straight to loadPageLogic.
     */
    private fun loadData() {
        if (viewModel.pages.value == null) {
            viewModel.pagesLoading.observeNonNull(this) {
                showhideLoading(it)
            }

            // The fetch is started before observeOnce is attached; loadPageLogic runs when that
            // observer receives a non-null list.
            viewModel.getPages()
            viewModel.pages.observeOnce(this) {
                if (it != null) {
                    Log.v("isPageUpdate", "$it")
                    loadPageLogic()
                }
            }
        } else {
            loadPageLogic()
        }

        // Each change of the active index shows the tutorial for that page and hides the previous
        // arrow on the first page; a finishing activity or a null index is ignored.
        viewModel.activePageSequence.observe(this) {
            if (!isFinishing && it != null) {
                viewModel.pages.value?.get(it)?.let { page ->
                    showTutorial(page)
                }

                findViewById<ImageView>(R.id.buttonPreviousButtonBar)?.visibleOrInvisible(it > 0, false)
            }
        }

        // Entering full screen re-applies immersion after 900 ms and leaving after 300 ms, so it
        // runs after the layout change has settled.
        viewModel.fullscreen.observeNonNull(this) { matchParent ->
            embedCloseButtonVisible(matchParent)
            (if (matchParent) 900L to { showHideImmersion() }
            else 300L to { showHideImmersion() }).also {
                runDelayedOnUiThread(it.first, it.second)
            }
        }

        viewModel.immersionMode.observeNonNull(this) { }
    }

    /**
     * Fills the visual feedback grid for image choice pages with one read-only tile per chosen id,
     * sorted by id. Correct choices get a green border and wrong ones an error icon in place of
     * the check. For example, correct choice 1 and answer [2, 1] give tile 1 with a border and
     * tile 2 with an error icon. Without image answers the grid is cleared and left visible but
     * empty.
     */
    private fun loadGrid(mPage: Page?) {
        findViewById<GridLayout>(R.id.choicesVisualFeedbackGrid).removeAllViews()
        findViewById<GridLayout>(R.id.choicesVisualFeedbackGrid).visibility = View.VISIBLE

        val feedbackAnswerChoices =
            mPage?.answer?.multiChoiceImageAnswers?.sorted() ?: return

        // Checkbox tiles are used when several answers are allowed and radio tiles otherwise,
        // matching the question's own controls.
        val isMultiChoiceAllowed = mPage?.data?.allowMultipleAnswers ?: false

        feedbackAnswerChoices.forEach { selectedChoiceId ->
            val resource = when (isMultiChoiceAllowed) {
                true -> R.layout.view_multi_checkbox_image
                false -> R.layout.view_multi_radio_image
            }
            val mCheckButton =
                findViewById<GridLayout>(R.id.choicesVisualFeedbackGrid).inflate(resource)
            val feedbackCheckButtonView =
                mCheckButton.findViewById<View>(com.taltaza.io.roland.R.id.checkButtonView)
            val checkImageView =
                mCheckButton.findViewById<ImageView>(R.id.checkImageView)

            // first throws when a chosen id has no matching choice in the page data.
            val selectedAnswerChoice =
                mPage?.data?.multiChoiceImageAnswers?.first { it.id == selectedChoiceId }

            // Both listener callbacks return false, so Glide still sets the image, placeholder or
            // error drawable on the target itself.
            Glide.with(this).load(GlideUrlWithQueryParameter(selectedAnswerChoice?.image))
                .addListener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>?,
                        isFirstResource: Boolean
                    ): Boolean = false

                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any?,
                        target: Target<Drawable>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean = false
                })
                .apply(
                    RequestOptions().transforms(
                        CenterCrop(), RoundedCorners(getDpiTopx(9))
                    ).placeholder(
                        R.drawable.placeholder_image
                    ).error(
                        R.drawable.placeholder_image
                    )
                )
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(checkImageView)

            // A choice is correct when its id is among the choices flagged correct == true; a null
            // flag counts as not correct.
            val isCorrectChoice =
                mPage?.data?.multiChoiceImageAnswers?.filter {
                    it.correct == true
                }?.firstOrNull { it.id == selectedChoiceId } != null

            when (isCorrectChoice) {
                false -> {
                    val errorIcon = mCheckButton.findViewById<ImageView>(R.id.multiChoiceErrorIcon)
                    val checkBtn = mCheckButton.findViewById<View>(com.taltaza.io.roland.R.id.checkButtonView)
                    errorIcon?.visibility = View.VISIBLE
                    checkBtn?.visibility = View.GONE
                }
                true -> {
                    val feedbackBorder =
                        mCheckButton.findViewById<View>(R.id.feedbackBorder)
                    feedbackBorder?.visibility = View.VISIBLE
                    feedbackBorder?.let {
                        it.backgroundTintList =
                            ColorStateList.valueOf(
                                ContextCompat.getColor(
                                    this@PagesActivity,
                                    R.color.success
                                )
                            )
                        it.backgroundTintMode = PorterDuff.Mode.SRC_IN
                    }
                }
            }

            (feedbackCheckButtonView as CompoundButton).isChecked = true
            // The check control is checked and disabled so the tile shows the selection without
            // being editable.
            feedbackCheckButtonView.isEnabled = false
            findViewById<GridLayout>(R.id.choicesVisualFeedbackGrid).addView(mCheckButton)
        }
    }

    /**
     * Builds the feedback grid for image order pages. Unlike loadGrid, it makes a tile for every
     * image in the page data, in page data order, and judges each against the user's order map.
     */
    private fun loadGridForOrderImage(mPage: Page?) {
        findViewById<GridLayout>(R.id.choicesVisualFeedbackGrid)?.removeAllViews()
        findViewById<GridLayout>(R.id.choicesVisualFeedbackGrid)?.visibility = View.VISIBLE

        // Returns when there are no order answers, leaving the grid cleared but visible.
        val feedbackAnswerChoices =
            mPage?.answer?.orderAnswers ?: return

        val isMultiChoiceAllowed = mPage?.data?.allowMultipleAnswers ?: false

        mPage?.data?.orderImageAnswers?.forEach {
            val resource = when (isMultiChoiceAllowed) {
                true -> R.layout.view_multi_checkbox_image
                false -> R.layout.view_multi_radio_image
            }
            val mCheckButton =
                findViewById<GridLayout>(R.id.choicesVisualFeedbackGrid).inflate(resource)
            val feedbackCheckButtonView =
                mCheckButton.findViewById<View>(com.taltaza.io.roland.R.id.checkButtonView)
            val checkImageView =
                mCheckButton.findViewById<ImageView>(R.id.checkImageView)

            Glide.with(this).load(GlideUrlWithQueryParameter(it.imageUrl))
                .addListener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>?,
                        isFirstResource: Boolean
                    ): Boolean = false

                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any?,
                        target: Target<Drawable>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean = false
                })
                .apply(
                    RequestOptions().transforms(
                        CenterCrop(), RoundedCorners(getDpiTopx(9))
                    ).placeholder(
                        R.drawable.placeholder_image
                    ).error(
                        R.drawable.placeholder_image
                    )
                )
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(checkImageView)

            // The order map is keyed by the image id as a string. With {"5" to 5} image 5 shows as
            // correct, with {"5" to 7} as wrong, and a missing key gives null, which does not
            // match a non-null id.
            val orderResponseId = feedbackAnswerChoices[it.id.toString()]
            val isCorrectChoice = (it?.id == orderResponseId )
            when (isCorrectChoice) {
                false -> {
                    val errorIcon = mCheckButton.findViewById<ImageView>(R.id.multiChoiceErrorIcon)
                    val checkBtn = mCheckButton.findViewById<View>(com.taltaza.io.roland.R.id.checkButtonView)
                    errorIcon?.visibility = View.VISIBLE
                    checkBtn?.visibility = View.GONE
                }
                true -> {
                    val feedbackBorder =
                        mCheckButton.findViewById<View>(R.id.feedbackBorder)
                    feedbackBorder?.visibility = View.VISIBLE
                    feedbackBorder?.let {
                        it.backgroundTintList =
                            ColorStateList.valueOf(
                                ContextCompat.getColor(
                                    this@PagesActivity,
                                    R.color.success
                                )
                            )
                        it.backgroundTintMode = PorterDuff.Mode.SRC_IN
                    }
                }
            }

            (feedbackCheckButtonView as CompoundButton).isChecked = true
            feedbackCheckButtonView.isEnabled = false
            findViewById<GridLayout>(R.id.choicesVisualFeedbackGrid)?.addView(mCheckButton)
        }
    }

    /**
     * Prepares the pager once pages are loaded: it resolves the page to open, converts the list,
     * attaches the adapter and positions the pager with its buttons and star. It runs from the
     * observeOnce callback or directly when the view model already holds pages, and needs both the
     * adapter and the pages.
     */
    private fun loadPageLogic() {
        val adapter = this.adapter ?: return

        val pages = viewModel.pages.value ?: return

        // -1 means no saved page; a value is the pager index restored from the view model or given
        // by the favourite extra.
        var activePageSequence = viewModel.activePageSequence.value ?: -1

        // When only visiting, jump to the page that was asked to be opened
        val shouldChangeActivePageSequence = run {
            // In visiting mode, an open-page id found in the list overrides any saved index.
            if (isVisiting == true && openPageId != null) {
                val openPageIndex = pages.indexOfFirst { it.id == openPageId }
                // An id missing from the list keeps the saved index as it was.
                if (openPageIndex == -1) {
                    return@run false
                }

                viewModel.activePageSequence.value = openPageIndex
                activePageSequence = openPageIndex
                true
            } else {
                false
            }
        }

        // if the pages set to zero display an error message and go back
        if (pages.size == 0) {
            // Finishing does not return from this method, so the code below still runs, on an
            // empty list.
            Toast.makeText(this, "No pages configured for this chapter", Toast.LENGTH_LONG)
                .show()
            setResult(Activity.RESULT_CANCELED, intent)
            ActivityCompat.finishAfterTransition(this)
        } else {
            // Every page is converted to its mobile form and given a non-null answer before the
            // adapter is set, so fragments are built from the converted list. The local pages
            // variable still holds the list as received, and the matching below uses it.
            viewModel.pages.value = pages.map { fixPageWithNullAnswer(it.convertToMobile()) }

            // One progress segment per page.
            val maxProgress = viewModel.pages.value?.size ?: 0
            findViewById<SegmentProgressBar>(R.id.pageProgressView)?.apply { setMax(maxProgress) }

            // The adapter is attached again so it reads the converted list's count.
            adapter.apply { progress = 1 }
            findViewById<MyCustomViewPager>(R.id.pagerView)?.setAdapter(adapter)
            // With no saved page, updateProgress picks the page after the most recently answered
            // one.
            if (activePageSequence == -1) {
                updateProgress()
            }
        }
        // The loading spinner is hidden on both paths, including the empty chapter.
        findViewById<ProgressBar>(R.id.loadingProgressViewPages)?.apply { visibility = View.GONE }

        // Restoring a saved index: the pager moves there without animation and the matching page
        // supplies the favourite state.
        if (activePageSequence != -1) {
            var selectedItemNo: Int = -1
            var isActivePageFavorite = false

            // The active sequence is a list index, so pages are matched on sequence == index + 1.
            // For example, open page index 2 selects the page whose sequence is 3.
            val offset = 1

            // If several pages share the wanted sequence the last one wins, and a null isFavorite
            // keeps the value found so far.
            pages.forEachIndexed { index, value ->
                if (value.sequence == activePageSequence + offset) {
                    selectedItemNo = index
                    isActivePageFavorite = value.isFavorite ?: isActivePageFavorite
                }
            }

            // Buttons are set for the page at index activePageSequence, which is the matched page
            // when sequences run 1..n in list order; for example, index 2 and sequence 3.
            if (selectedItemNo != -1) { // a page with the wanted sequence was found
                // notifyDataSetChanged rebuilds items so fragments reflect the converted pages
                // before the jump.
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
            // This listener is set again by setButtons for each page, so it only covers the time
            // before the first setButtons call.
            findViewById<ImageView>(R.id.buttonPreviousButtonBar)?.setOnClickListener {
                animatePagerTransition(false, null)
                hideGlossaryBottomSheet()
            }
        }

        // Swipe rules are applied after the pager is positioned, since they read its current item.
        // The next chapter is requested for the finish flow in moveToNextPage.
        restrictLeftSwipeForMandatoryQuestion()
        restrictSwipeIfOnlyVisiting()
        viewModel.getNextChapter()
    }

    /**
     * The adapter is built from the chapter and the pages LiveData, and the activity listens to
     * page changes.
     */
    private fun loadViewPager() {
        adapter =
            ScreenSlidePagerAdapter(
                supportFragmentManager,
                viewModel.chapter!!
            )

        findViewById<MyCustomViewPager>(R.id.pagerView)?.setAdapter(adapter)
        findViewById<MyCustomViewPager>(R.id.pagerView)?.addOnPageChangeListener(this)

        // Three pages on each side stay alive, so their fragments stay in pageReferenceMap; items
        // further away are destroyed and removed from it.
        findViewById<MyCustomViewPager>(R.id.pagerView)?.offscreenPageLimit = 3
    }

    /**
     * Mirrors a view horizontally; used on the feedback close button in right-to-left locales.
     */
    private fun mirrorDrawable(imageView: ImageView?) {
        imageView?.rotationY = 180f
    }

    /**
     * Pages whose top is dark get white header controls: image pages without a title and all
     * interaction pages.
     */
    private fun pageHasBlackHeader(page: Page): Boolean {
        // Image page in which text is included in the image
        val imagePageWithTitleInImage =
            page.type == Page.PageType.Image &&
                    (page.title == null || page.title.isEmpty())

        // An image page with an empty or null title has its text in the image.
        return imagePageWithTitleInImage ||
                pageIsInteractionPage(page)
    }

    /**
     * Pages with a light top get dark header controls. Because && binds tighter than ||, only the
     * Image case also needs a title, so an untitled image falls to the black header instead.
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

    /**
     * Seven question types count as interaction pages; they switch the progress bar and buttons to
     * contrast colours in setButtons.
     */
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
     * Six question types give the next button the "check" label. Likert is an interaction page but
     * is not listed here.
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

    /**
     * Flips the favourite flag of the current page on the server and applies the returned page to
     * the fragment, the list and the star.
     */
    private fun postFavoritePage() {
        // List equality compares contents, so any empty list returns here while null does not.
        if (viewModel.pages.value == Collections.emptyList<Page>()) {
            return
        }

        // The fragment is taken from the adapter's live map for the current item; if that item has
        // no fragment, no request is made.
        currentFragment = findViewById<MyCustomViewPager>(R.id.pagerView)?.let { myCustomViewPager ->
            (
                    myCustomViewPager.adapter as? ScreenSlidePagerAdapter
                    )?.pageReferenceMap?.get(myCustomViewPager.currentItem) as? BasicPageFragment
        } ?: return

        val currentPage = currentFragment?.page ?: return
        val chapterId = viewModel.chapter?.id ?: return
        // A page with a null favourite flag gets no request, but the analytics event below is
        // still logged.
        val isFavorite = currentPage.isFavorite?.not()

        if (isFavorite != null) {
            // The response is split into the returned page and an error; only one is used,
            // depending on whether the page is null.
            storyService.postFavoritePage(
                chapterId,
                currentPage.id,
                isFavorite,
                favoriteResponse@{ (newestPage, error): Response<Page> ->
                    if (newestPage != null) {
                        // The fragment gets the converted page, while updatePage stores the page
                        // as returned by the server.
                        var mobilePage = newestPage.convertToMobile()
                        currentFragment?.page = mobilePage

                        updatePage(newestPage)
                        handleAnswer(mobilePage)
                        // Without a favourite flag in the response, no snackbar is shown.
                        val favorite = newestPage.isFavorite ?: return@favoriteResponse
                        currentFragment?.view?.let { view ->
                            if (favorite) {
                                // The added and removed messages both offer an action that opens
                                // the favourites screen.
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
                        // A failed request is logged and an indefinite server-error snackbar is
                        // shown on the fragment's view.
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

        // Logged on each press that gets past the early returns, whatever the request outcome.
        getGraph(this).analyticsService.logAnalyticsEvent(this, "pressed_favorite_star")
    }

    /**
     * Called when the pager moves forward: the page left behind is sent its answer unless the next
     * button already submitted it, and its video is paused.
     */
    private fun postPreviouslyScrolledPage(currentFragment: BasicPageFragment?) {
        if (viewModel.pages.value != null) {
            currentFragment?.let { pageReference ->
                (pageReference as? VideoPageFragment)?.videoGoToBackground()
                pageReference.page?.let { page ->
                    page.type?.let { pageType ->
                        if (!pageReference.isSubmitted) {
                            // Swiping forward therefore saves an answer the same way the next
                            // button does.
                            pageReference.postPage()
                        }
                        pageRequiresCheck(pageType)
                    }
                }
            }

            // The glossary sheet is closed whenever a page is left.
            hideGlossaryBottomSheet()
        }
    }

    /**
     * Moves the pager back when the previous page is mandatory and moving on was not
     * allowed through 'shouldGoNext'. Afterwards 'shouldGoNext' is reset.
     */
    private fun preventFastSkippingOfMandatoryPage(currentItem: Int) {
        // Only a position with a page before it is checked. For example, with the pager at 3 and
        // page 2 marked mandatoryCorrect, the pager is sent back to 2 unless moveToNextPage
        // allowed the move.
        val pageCount = viewModel.pages.value?.size ?: return
        if (pageCount > findViewById<MyCustomViewPager>(R.id.pagerView).currentItem &&
            findViewById<MyCustomViewPager>(R.id.pagerView).currentItem > 0
        ) {
            val previousPage = viewModel.pages.value?.let { list ->
                list[findViewById<MyCustomViewPager>(R.id.pagerView).currentItem - 1]
            } ?: return

            // Only an explicit true blocks; null or false lets the move stand.
            val shouldNotSkipPage: Boolean = previousPage.data?.mandatoryCorrect == true

            if (shouldNotSkipPage && !shouldGoNext) {
                findViewById<MyCustomViewPager>(R.id.pagerView)
                    .setCurrentItem(findViewById<MyCustomViewPager>(R.id.pagerView).currentItem - 1)
            }
        }

        // Reset on every page change, so one moveToNextPage call allows exactly one move.
        shouldGoNext = false
    }

    /**
     * Builds one rectangular showcase step over a target view, with the dismiss and skip texts
     * from resources and a dark translucent mask drawn over the navigation bar too.
     */
    private fun rectangleShowCase(button: View, title: String): MaterialShowcaseView {
        return MaterialShowcaseView.Builder(this)
            .setSkipText(
                getString(R.string.skip_showview)
            )
            .setTarget(button)
            .setDismissTextColor(Color.GREEN)
            .setMaskColour(Color.argb(220, 0, 0, 0))
            .setDismissText(getString(R.string.got_it_showview))
            .renderOverNavigationBar()
            .withRectangleShape()
            .setContentText(title)
            .build()
    }

    /**
     * Blocks left swipes on the current page when it is marked mandatoryCorrect and allows them
     * otherwise; moveToNextPage turns them on again once the page is answered.
     */
    private fun restrictLeftSwipeForMandatoryQuestion() {
        viewModel.pages.value?.size?.apply {
            if (this > findViewById<MyCustomViewPager>(R.id.pagerView).currentItem) {
                val page =
                    viewModel.pages.value?.get(
                        findViewById<MyCustomViewPager>(R.id.pagerView).currentItem
                    ) ?: return
                // A null flag counts as not mandatory.
                val swipeRestricted: Boolean = page.data?.mandatoryCorrect ?: false

                findViewById<MyCustomViewPager>(R.id.pagerView)
                    .setLeftSwipeAllowed(!swipeRestricted)
            }
        }

    }

    /**
     * Same rule for a given position, called from onPageScrolled on every scroll frame; any
     * exception is ignored.
     */
    private fun restrictLeftSwipeForMandatoryQuestion(currentItem: Int) {
        try {
            viewModel.pages.value?.size?.apply {
                if (this > currentItem) {
                    val page = viewModel.pages.value?.get(currentItem) ?: return
                    val swipeRestricted: Boolean = page.data?.mandatoryCorrect ?: false
                    findViewById<MyCustomViewPager>(R.id.pagerView)?.setLeftSwipeAllowed(!swipeRestricted)
                }
            }
        } catch (exception: Exception) {
            // Errors here are ignored
        }
    }

    /**
     * In visiting mode all swiping is turned off so the visitor stays on the opened page; this
     * method never turns it back on.
     */
    private fun restrictSwipeIfOnlyVisiting() {
        viewModel.pages.value?.size?.apply {
            if (this > findViewById<MyCustomViewPager>(R.id.pagerView).currentItem) {
                val currentPage =
                    viewModel.pages.value?.get(
                        findViewById<MyCustomViewPager>(
                            R.id.pagerView
                        ).currentItem
                    ) ?: return

                // A null visiting flag counts as not visiting.
                val swipeRestricted = isVisiting ?: false

                if (swipeRestricted) {
                    findViewById<MyCustomViewPager>(R.id.pagerView)
                        ?.setSwipeAllowed(!swipeRestricted)
                }
            }
        }
    }

    /**
     * Circular variant of rectangleShowCase, used for the introduction tutorial.
     */
    private fun roundShowCase(view: View, text: String): MaterialShowcaseView {
        return MaterialShowcaseView.Builder(this)
            .setSkipText(getString(R.string.skip_showview))
            .setTarget(view)
            .setDismissTextColor(Color.GREEN)
            .setMaskColour(Color.argb(220, 0, 0, 0))
            .setDismissText(getString(R.string.got_it_showview))
            .withCircleShape()
            .setContentText(text)
            .build()
    }

    /**
     * Slides the dialog decorations in from 50 px to the left, the right and below over 700 ms.
     * The same animation objects are shared by several views, so those views move in step.
     */
    private fun runAnimation(
        icElementCircle1: ImageView,
        icElementCircle2: ImageView,
        icElementStar1: ImageView,
        icElementStar2: ImageView,
        icElementStar3: ImageView
    ) {
        // TranslateAnimation takes fromX, toX, fromY, toY; each starts offset and ends at 0.
        val animFromLeft = TranslateAnimation(-50f, 0f, 0f, 0f)
        val animFromRight = TranslateAnimation(50f, 0f, 0f, 0f)
        val animFromBottom = TranslateAnimation(0f, 0f, 50f, 0f)

        animFromLeft.duration = 700
        animFromBottom.duration = 700
        animFromRight.duration = 700

        icElementCircle1.startAnimation(animFromLeft)
        icElementCircle2.startAnimation(animFromBottom)

        icElementStar1.startAnimation(animFromBottom)
        icElementStar2.startAnimation(animFromLeft)
        icElementStar3.startAnimation(animFromRight)
    }

    /**
     * Plays the slide-out resource on a view after clearing any animation still on it.
     */
    private fun runAnimationFlyOut(view: View) {
        val slideDown = AnimationUtils.loadAnimation(this, R.anim.slide_bottom_out)
        slideDown.reset()
        view.clearAnimation()
        view.startAnimation(slideDown)
    }

    /**
     * Applies everything tied to the selected page: debug label, info, draft and favourite
     * buttons, fullscreen flag, button labels, theme colours, header style and immersion. It also
     * binds the current fragment if needed and refreshes the star from its page. It runs after
     * loading, on each page change and after dialogs close.
     */
    private fun setButtons(page: Page) {

        // The page type label is shown only in the debug flavour.
        if (BuildConfig.FLAVOR == "debug") {
            this.findViewById<LinearLayout>(R.id.pagesPageTypeLayout)?.let {
                it.visibility = View.VISIBLE
                this.findViewById<TextView>(R.id.pagesPageType)?.text = page.type.toString()
            }
        }

        this.findViewById<ProgressBar>(R.id.loadingProgressViewPages)?.visibility = View.GONE
        // Each page change asks for the button bar to be shown; in visiting mode showHideButtonBar
        // keeps it invisible.
        showHideButtonBar(true)

        // Both null and empty info hide the info button.
        if (page.info != null && page.info != "") {
            this.findViewById<ImageButton>(R.id.infoButtonView)?.visible()
        } else {
            this.findViewById<ImageButton>(R.id.infoButtonView)?.gone()
        }

        // The listener captures this page, so it is set again on every call.
        findViewById<ImageButton>(R.id.infoButtonView)?.setOnClickListener {
            val pageInfo = page.info ?: ""
            showInfoPage(pageInfo, page.directLink)
        }

        // Setting fullscreen fires the fullscreen observer, so an embed page marked
        // fullEmbeddedPage opens full screen as soon as it is selected.
        this.viewModel.fullscreen.value = page.data?.fullEmbeddedPage ?: false

        // Leaving full screen from its button resets the flag and hides the layout at once.
        findViewById<ImageButton>(R.id.embedFullScreenButton)?.onClick {
            this.viewModel.fullscreen.value = false
            findViewById<ConstraintLayout>(R.id.embedFullScreenLayout)?.visibility = View.GONE
        }

        // The immersion button works out whether the screen is immersive from the current flags:
        // exactly stable, layout-fullscreen and fullscreen (what hideSystemUI sets) means not
        // immersive, anything else means immersive. It then re-applies.
        this.findViewById<ImageButton>(R.id.immersionMode)?.setOnClickListener {
            val uiOptions = window.decorView.systemUiVisibility
            // Immersive when the decor view is not in the plain stable fullscreen layout
            screenIsImmersive =
                uiOptions != (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_FULLSCREEN)
            // A header faded to 0.9 alpha or less on a dark-header page counts as dark mode.
            findViewById<LinearLayout>(R.id.airBnbHeader)?.let {
                darkMode = it.alpha <= 0.9f && pageHasBlackHeader(page)
            }
            showHideImmersion()
        }

        // Draft pages get a badge whose tap explains the draft state.
        if (page.isDraft()) {
            findViewById<ImageButton>(R.id.buttonDraft)?.visible()
        } else {
            findViewById<ImageButton>(R.id.buttonDraft)?.gone()
        }
        findViewById<ImageButton>(R.id.buttonDraft)?.setOnClickListener {
            Toast.makeText(this, R.string.draft_text, Toast.LENGTH_LONG).show()
        }

        this.findViewById<ImageButton>(R.id.buttonFavorite)?.setOnClickListener {
            postFavoritePage()
        }

        // Pages that need checking label the next button as "check" for accessibility, others as
        // "next page".
        if (pageRequiresCheck(page.type)) {
            this.findViewById<ImageView>(R.id.buttonNextButtonBar)?.contentDescription =
                getString(R.string.check_text)
        } else {
            this.findViewById<ImageView>(R.id.buttonNextButtonBar)?.contentDescription =
                getString(R.string.next_page)
        }

        // Colours are themed only when the course has a theme; otherwise the layout defaults stay.
        val theme = userPrefs.course?.theme

        if (theme != null) {
            // Interaction pages use the contrast colour for the arrow backgrounds and a white page
            // counter, other pages the primary colour with a dark counter.
            if (pageIsInteractionPage(page)) {
                this.findViewById<SegmentProgressBar>(R.id.pageProgressView)
                    ?.setInteractionPage(true)
                findViewById<ConstraintLayout>(R.id.topHeader)?.setBackgroundColor(
                    ContextCompat.getColor(
                        this,
                        R.color.transparent
                    )
                )

                val pageCounter =
                    findViewById<AppCompatTextView>(R.id.labelPageCounter)
                pageCounter?.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.white
                    )
                )

                (this.findViewById<ImageView>(R.id.buttonNextButtonBar)?.background?.current as GradientDrawable).setColor(
                    theme.getContrastColor(this, R.color.contrast)
                )
                (this.findViewById<ImageView>(R.id.buttonPreviousButtonBar)?.background?.current as GradientDrawable).setColor(
                    theme.getContrastColor(this, R.color.contrast)
                )

                this.findViewById<ImageView>(R.id.buttonNextButtonBar)?.drawable?.setColorFilter(
                    theme.getContrastContrastColor(this, R.color.contrast),
                    PorterDuff.Mode.SRC_IN
                )
                this.findViewById<ImageView>(R.id.buttonPreviousButtonBar)?.drawable?.setColorFilter(
                    theme.getContrastContrastColor(this, R.color.contrast),
                    PorterDuff.Mode.SRC_IN
                )
                this.findViewById<ProgressBar>(R.id.loadingProgressViewPages)
                    ?.indeterminateDrawable
                    ?.setColorFilter(
                        theme.getPrimaryColor(this, R.color.primary),
                        PorterDuff.Mode.SRC_IN
                    )
            } else {
                // Non-interaction pages use primary backgrounds with primary-contrast icons, and
                // the spinner takes the contrast colour.
                this.findViewById<SegmentProgressBar>(R.id.pageProgressView)
                    ?.setInteractionPage(false)
                findViewById<ConstraintLayout>(R.id.topHeader)?.setBackgroundColor(
                    ContextCompat.getColor(
                        this,
                        R.color.transparent
                    )
                )

                val pageCounter = findViewById<AppCompatTextView>(R.id.labelPageCounter)
                pageCounter?.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.black70
                    )
                )

                (this.findViewById<ImageView>(R.id.buttonNextButtonBar)?.background?.current as GradientDrawable).setColor(
                    theme.getPrimaryColor(this, R.color.primary)
                )
                (this.findViewById<ImageView>(R.id.buttonPreviousButtonBar)?.background?.current as GradientDrawable).setColor(
                    theme.getPrimaryColor(this, R.color.primary)
                )

                this.findViewById<ImageView>(R.id.buttonNextButtonBar)?.drawable?.setColorFilter(
                    theme.getPrimaryContrastColor(this, R.color.primary),
                    PorterDuff.Mode.SRC_IN
                )
                this.findViewById<ImageView>(R.id.buttonPreviousButtonBar)?.drawable?.setColorFilter(
                    theme.getPrimaryContrastColor(this, R.color.primary),
                    PorterDuff.Mode.SRC_IN
                )
                this.findViewById<ProgressBar>(R.id.loadingProgressViewPages)
                    ?.indeterminateDrawable
                    ?.setColorFilter(
                        theme.getContrastColor(this, R.color.contrast),
                        PorterDuff.Mode.SRC_IN
                    )
            }
        }

        // The header style is set from the page and the current darkMode, then immersion
        // re-applies the status bar flags that depend on darkMode.
        setHeaderByPageType(page, darkMode)

        showHideImmersion()

        // On the first call no fragment may be bound yet; if the map has none for this item, the
        // rest of the method is skipped, including the star refresh and the previous-arrow
        // listener.
        if (currentFragment == null) {
            val fragment = (this.findViewById<MyCustomViewPager>(R.id.pagerView)
                ?.adapter as? ScreenSlidePagerAdapter)?.pageReferenceMap?.get(
                this.findViewById<MyCustomViewPager>(R.id.pagerView)?.currentItem ?: 0
            )
            if (fragment !is BasicPageFragment) {
                return
            }
            currentFragment = fragment
        }

        // The star is refreshed from the fragment's page, which carries the latest favourite
        // state.
        val currentPage = currentFragment?.page
        if (currentPage != null) {
            handleAnswer(currentPage)
        }

        // Each newly selected page starts scrolled to the top with the next button enabled.
        this.currentFragment?.scrollToTop()
        this.findViewById<ImageView>(R.id.buttonNextButtonBar)?.isEnabled = true
        this.findViewById<ImageView>(R.id.buttonPreviousButtonBar)?.setOnClickListener {
            animatePagerTransition(false, null)
            hideGlossaryBottomSheet()
        }
    }

    /**
     * Fills the header with the chapter title and image, using a placeholder while loading and on
     * failure.
     */
    private fun setChapterHeader() {
        val chapter = this.viewModel.chapter
        this.findViewById<TextView>(R.id.chapterTitle).text = chapter?.title
        Glide.with(this).load(GlideUrlWithQueryParameter(chapter?.imageUrl))
            .apply(
                RequestOptions()
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
            )
            .into(this.findViewById<AppCompatImageView>(R.id.imageChapter))
    }

    /**
     * Tints all header icons and the chapter title in one colour so they stay readable on the
     * current header background.
     */
    private fun setHeaderButtonColor(color: Int) {
        findViewById<ImageButton>(R.id.infoButtonView)?.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        findViewById<ImageButton>(R.id.buttonPageBack)?.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        findViewById<ImageButton>(R.id.buttonFavorite)?.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        this.findViewById<ImageButton>(R.id.immersionMode)?.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        this.findViewById<ImageButton>(R.id.embedFullScreenButton)?.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        findViewById<TextView>(R.id.chapterTitle)?.setTextColor(color)
    }

    /**
     * Chooses a dark or light header for a page and sets darkMode to match. A dark header shows
     * the black gradient and hides the light header bar. A light header fades the header bar in
     * and hides the gradient. Any other page hides the gradient and uses dark text. An explicit
     * true or false overrides the page type only when the page checks fail.
     */
    private fun setHeaderByPageType(page: Page, darkExplicitly: Boolean?) {

        var darkExplicitly = darkExplicitly
        // For an attached embed fragment the fullscreen flag replaces the passed setting, so a
        // full-screen embed always gets the dark header.
        if (currentFragment is EmbedFragment && (currentFragment as EmbedFragment).isAdded) {
            darkExplicitly = viewModel.fullscreen.value ?: false
        }

        val textColor: Int
        // A null explicit setting falls through to the page type checks alone.
        if (pageHasBlackHeader(page) || darkExplicitly == true) {
            run {
                findViewById<View>(R.id.gradientBlackBasicPage)?.visible()

                // Without a course theme primaryColor is null and the title stays dark.
                val primaryColor =
                    userPrefs.course?.theme?.getPrimaryColor(this, R.color.primary)

                // Without a course theme the default dark text colour is kept
                val titleColor =
                    if (primaryColor != null && ColorUtils.calculateContrast(
                            ContextCompat.getColor(
                                this,
                                R.color.white
                            ),
                            primaryColor
                        ) > 1.5
                    )
                        // White wins when its contrast ratio against the primary colour is above
                        // 1.5. For example, #F5F5F5 against white gives about 1.09, so dark text
                        // is used, while a deep blue gives a high ratio and white text.
                        ContextCompat.getColor(this, R.color.white)
                    else
                        ContextCompat.getColor(this, R.color.black70)

                textColor = titleColor
                // The light header bar is hidden so the dark page top shows through.
                findViewById<LinearLayout>(R.id.airBnbHeader)?.alpha = 0f
                darkMode = true

                findViewById<ImageButton>(R.id.embedFullScreenButton)?.setImageResource(R.drawable.ic_fullscreen_exit_white_24dp)

            }
        } else if (pageHasWhiteHeader(page) || darkExplicitly == false) {

            textColor = ContextCompat.getColor(this, R.color.black70)

            // The header bar is sprung to full alpha and its underline hidden.
            animate(this, findViewById<LinearLayout>(R.id.airBnbHeader),1f,1f,1500f,DynamicAnimation.ALPHA).start()
            findViewById<View>(R.id.airBnbHeaderUnderLine).alpha = 0f

            findViewById<View>(R.id.gradientBlackBasicPage)?.visibility = View.GONE
            darkMode = false

            findViewById<ImageButton>(R.id.embedFullScreenButton)?.setImageResource(R.drawable.ic_fullscreen)
        } else {

            // Pages matching neither set keep the header as it is, without the gradient.
            findViewById<View>(R.id.gradientBlackBasicPage)?.visibility = View.GONE
            textColor = ContextCompat.getColor(this, R.color.black70)
            darkMode = false
        }

        setHeaderButtonColor(textColor)
    }

    /**
     * A dark bar clears the light-status-bar flag so icons turn white, and a light bar sets it for
     * dark icons. For example, LAYOUT_FULLSCREEN | LIGHT_STATUS_BAR becomes LAYOUT_FULLSCREEN when
     * dark. Other flags are kept.
     */
    private fun setSystemBarTheme(pActivity: AppCompatActivity, pIsDark: Boolean) {

        // Fetch the current flags.
        val lFlags = pActivity.window.decorView.systemUiVisibility
        // Update the SystemUiVisibility depending on whether we want a Light or Dark theme.
        pActivity.window.decorView.systemUiVisibility = if (pIsDark) lFlags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv() else lFlags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

    }

    /**
     * Fills the feedback sheet for a correct answer: explanation, white result title, close button
     * enabled and shown, retry hidden and the correct gradient.
     */
    private fun showCorrect(page: Page, updateTime: String?) {
        // A first answer (no update time) on a leaderboard course flags the score dialog for when
        // the sheet is closed.
        if (userPrefs.course?.showLeaderBoard == true) {
            if (updateTime.isNullOrEmpty()) {
                isScoreAnimationShow = true
            }
        }

        val explanation = page.data?.correctExplanation

        showExplanation(explanation)
        displayHeader(View.VISIBLE)
        findViewById<ImageView>(R.id.retryButtonFeedBack)?.visibility = View.GONE
        findViewById<ImageView>(R.id.closeButtonFeedBack)?.visibility = View.VISIBLE
        findViewById<ImageView>(R.id.closeButtonFeedBack)?.isEnabled = true
        findViewById<ImageView>(R.id.closeButtonFeedBack)?.alpha    = 1F
        findViewById<ThemingTextView>(R.id.resultTextView)?.text = getTitle(AnswerState.Correct)

        findViewById<View>(R.id.backgroundFeedBack)?.setBackgroundResource(R.drawable.background_gradient_correct_answer)

        // A null explanation also passes this test, because null != true; only an empty string
        // keeps the titles visible. With an explanation the sheet switches to its full-screen
        // layout and hides both titles.
        if (page.data?.correctExplanation?.isEmpty() != true) {
            //Full screen Feedback case
            findViewById<ThemingTextView>(R.id.resultTextView)?.visibility    = View.INVISIBLE
            findViewById<ThemingTextView>(R.id.contentTitle)?.visibility      = View.INVISIBLE
        }
    }

    /**
     * Empty or null explanations clear and hide the text. Otherwise the text is rendered as HTML
     * with links tinted by the course theme.
     */
    private fun showExplanation(explanation: String?) {
        if (explanation.isNullOrEmpty()) {
            findViewById<ThemingTextView>(R.id.informationView)?.text      = ""
            findViewById<ThemingTextView>(R.id.informationView)?.visibility = View.GONE
        } else {
            findViewById<ThemingTextView>(R.id.informationView)?.setHtmlText("$explanation")

            val theme =
                getCourseTheme(this)

            theme?.let {

                findViewById<ThemingTextView>(R.id.informationView)?.setLinkTextColor(
                    theme.getContrastTextColor(
                        this,
                        R.color.contrastOnWhite
                    )
                )
            }
        }
    }

    /**
     * Opens the chapter-finished dialog if it is not showing and removes it if it is; nothing
     * happens without a next chapter.
     */
    private fun showFinishedChapter() {
        if (viewModel.nextChapter != null) {
            val fragment = supportFragmentManager.findFragmentByTag("chapterfinished")
            // The fragment tag stops a second copy of the dialog from being added.
            if (fragment == null) {
                ChapterFinishedFragment.newInstance(viewModel.nextChapter?.id, viewModel.nextChapter?.title).show(supportFragmentManager, "chapterfinished")
            } else {
                supportFragmentManager.beginTransaction().remove(fragment).commit()
            }
        }
    }

    /**
     * Fills the feedback sheet for a wrong answer; with mustRetry, the close button is disabled
     * and hidden and retry is shown, so the page cannot be left.
     */
    private fun showIncorrect(page: Page, mustRetry: Boolean) {
        val explanation =
            page.data?.incorrectExplanation

        showExplanation(explanation)

        if (mustRetry) {
            findViewById<ImageView>(R.id.closeButtonFeedBack)?.isEnabled = false
            findViewById<ImageView>(R.id.closeButtonFeedBack)?.alpha = .5F
            findViewById<ImageView>(R.id.closeButtonFeedBack)?.visibility = View.GONE
            findViewById<ImageView>(R.id.retryButtonFeedBack)?.visibility = View.VISIBLE
        }

        displayHeader(View.VISIBLE)

        // A null leaderboard setting leaves the result title unchanged.
        val showLeaderBoard = userPrefs.course?.showLeaderBoard
        if (showLeaderBoard == true) {
            // This runs after the mustRetry block, so on a leaderboard course the retry button is
            // hidden regardless.
            findViewById<ThemingTextView>(R.id.resultTextView)?.text  = resources.getString(R.string.feedback_title_incorrect_2)
            findViewById<ImageView>(R.id.retryButtonFeedBack)?.visibility = View.GONE
        } else if (showLeaderBoard == false) {
            findViewById<ThemingTextView>(R.id.resultTextView)?.text = getTitle(AnswerState.InCorrect)
        }

        findViewById<View>(R.id.backgroundFeedBack)?.setBackgroundResource(R.drawable.background_gradient_incorrect_answer)

        // As in showCorrect, a null explanation also counts as present and switches to the
        // full-screen layout.
        if (page.data?.incorrectExplanation?.isEmpty() != true) {
            //Full screen Feedback case Fullscreen and view feedback
            findViewById<ThemingTextView>(R.id.resultTextView)?.visibility    = View.INVISIBLE
            findViewById<ThemingTextView>(R.id.contentTitle)?.visibility      = View.INVISIBLE
        }
    }

    /**
     * Shown for an unanswered mandatory Likert page: the prompt becomes the content title, only
     * retry is offered, and the neutral gradient is used.
     */
    private fun showMandatory(page: Page) {
        val explanation =      resources.getString(R.string.feedback_please_answer)

        showExplanation(explanation)
        findViewById<ImageView>(R.id.closeButtonFeedBack)?.visibility = View.VISIBLE
        findViewById<ImageView>(R.id.closeButtonFeedBack)?.isEnabled = true
        findViewById<ImageView>(R.id.closeButtonFeedBack)?.alpha = 1F

        // The prompt layout is chosen here; the explanation is hidden afterwards, since
        // displayHeader would make it visible again.
        displayHeader(View.INVISIBLE)

        // The close button set visible above ends up gone, so retry is the only way out.
        findViewById<ImageView>(R.id.retryButtonFeedBack)?.visibility = View.VISIBLE
        findViewById<ImageView>(R.id.closeButtonFeedBack)?.visibility = View.GONE
        findViewById<ThemingTextView>(R.id.contentTitle)?.text = resources.getString(R.string.feedback_please_answer)
        findViewById<ThemingTextView>(R.id.informationView)?.visibility = View.GONE

        val theme =
            getCourseTheme(this)

        theme?.let {
            findViewById<ThemingTextView>(R.id.contentTitle)?.setTextColor(theme.getContrastColor(this, R.color.contrastOnWhite))
        }

        findViewById<View>(R.id.backgroundFeedBack)?.setBackgroundResource(R.drawable.background_gradient_neutral_answer)
    }

    /**
     * Fills the sheet for pages without right or wrong answers (essays, photo essays, Likert) and
     * for unanswered pages. The close button is shown unless an essay must be retried.
     */
    private fun showNeutral(page: Page) {
        val explanation = page.data?.explanation
        showExplanation(explanation)
        // A null mandatory flag counts as false.
        val mustRetry = page.data?.mandatoryCorrect ?: false

        findViewById<ImageView>(R.id.retryButtonFeedBack)?.visibility = View.GONE
        findViewById<ImageView>(R.id.closeButtonFeedBack)?.visibility = View.VISIBLE
        findViewById<ImageView>(R.id.closeButtonFeedBack)?.isEnabled = true
        findViewById<ImageView>(R.id.closeButtonFeedBack)?.alpha = 1F
        displayHeader((View.INVISIBLE))
        when (page.type) {
            Page.PageType.Essay -> {

                // An essay marked mandatory whose answer state is InCorrect must be answered
                // again, so retry replaces close and the prompt replaces the thanks text.
                if ((mustRetry == true) && (getPageAnswerState(page) == AnswerState.InCorrect)) {
                    findViewById<ImageView>(R.id.retryButtonFeedBack)?.visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.closeButtonFeedBack)?.visibility = View.GONE
                    findViewById<ThemingTextView>(R.id.contentTitle)?.text = resources.getString(R.string.feedback_please_answer)
                    findViewById<ThemingTextView>(R.id.informationView)?.visibility = View.GONE
                } else {
                    findViewById<ThemingTextView>(R.id.contentTitle).text = resources.getString(R.string.feedback_page_thanks_for_your_answer)
                    findViewById<ImageView>(R.id.closeButtonFeedBack)?.visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.retryButtonFeedBack)?.visibility = View.GONE
                }
            }

            Page.PageType.PhotoEssay -> {

                if ((mustRetry == true) && (getPageAnswerState(page) == AnswerState.InCorrect)) {
                    findViewById<ImageView>(R.id.retryButtonFeedBack)?.visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.closeButtonFeedBack)?.visibility = View.GONE
                    findViewById<ThemingTextView>(R.id.contentTitle)?.text = resources.getString(R.string.feedback_please_answer)
                    findViewById<ThemingTextView>(R.id.informationView)?.visibility = View.GONE
                } else {
                    findViewById<ThemingTextView>(R.id.contentTitle).text = resources.getString(R.string.feedback_page_thanks_for_your_answer)
                    findViewById<ImageView>(R.id.closeButtonFeedBack)?.visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.retryButtonFeedBack)?.visibility = View.GONE
                }
            }
            else -> {
                // Other page types show no content title.
                findViewById<ThemingTextView>(R.id.contentTitle).text = ""
            }
        }

        val theme =
            getCourseTheme(this)

        theme?.let {
            findViewById<ThemingTextView>(R.id.contentTitle)?.setTextColor(theme.getContrastTextColor(this, R.color.contrastOnWhite))
        }

        findViewById<View>(R.id.backgroundFeedBack)?.setBackgroundResource(R.drawable.background_gradient_neutral_answer)

        // As elsewhere, a null explanation also hides both titles.
        if (page.data?.explanation?.isEmpty() != true) {
            //Full screen Feedback case
            findViewById<ThemingTextView>(R.id.resultTextView)?.visibility    = View.INVISIBLE
            findViewById<ThemingTextView>(R.id.contentTitle)?.visibility      = View.INVISIBLE
        }
    }

    /**
     * Shows a points dialog that closes itself after 1.5 seconds or on its close button. Points
     * are the page score times ten; a score of 3 shows "+ 30". With a null score the layout's own
     * texts stay.
     */
    private fun showScoreEarnDialog(score: Int?) {

        val builder = AlertDialog.Builder(this)
        val inflater = LayoutInflater.from(this)
        val dialogView = inflater.inflate(R.layout.dialog_score_earn, null)

        val closeButton = dialogView.findViewById<ImageView>(com.taltaza.io.roland.R.id.closeButtonDialog)
        val icCoin = dialogView.findViewById<RelativeLayout>(R.id.ic_coin_view_layout)
        val icStar1 = dialogView.findViewById<ImageView>(R.id.ic_element_star_1)
        val icStar2 = dialogView.findViewById<ImageView>(R.id.ic_element_star_2)
        val icCircle1 = dialogView.findViewById<ImageView>(R.id.ic_element_circle_1)
        val icCircle2 = dialogView.findViewById<ImageView>(R.id.ic_element_circle_2)
        val icStar3 = dialogView.findViewById<ImageView>(R.id.ic_element_star_3)
        val earnPointsText = dialogView.findViewById<TextView>(R.id.earnPointLabel)
        val earnPointsScore = dialogView.findViewById<TextView>(R.id.earnScore)

        builder.setView(dialogView)
        val dialog = builder.create()

        closeButton?.setOnClickListener {
            dialog.dismiss()
        }

        if (score != null) {
            earnPointsText.text = String.format(resources.getString(R.string.you_earned_30_points), score * 10)
            earnPointsScore.text = "+ ${score * 10}"
        }

        // The decoration animations start after show so the views are attached.
        dialog.show()

        runAnimation(icCircle1, icCircle2, icStar1, icStar2, icStar3)

        Handler().postDelayed({ dialog.dismiss() }, (1500).toLong())
    }

    /**
     * Shows the status bar with light or dark icons: dark mode and full-screen embeds drop the
     * light flag so icons are white over dark content. Content still lays out under the bar, so
     * the header controls move down to 20dp.
     */
    private fun showSystemUI() {
        if (darkMode || viewModel.fullscreen.value == true) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        } else {
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        }
        // Before Android M the bar cannot use dark icons, so it is tinted dark in place of light
        // icons.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            window.statusBarColor = ContextCompat.getColor(this@PagesActivity, R.color.black30)
        }
        (findViewById(R.id.immersionMode) as ImageButton?)?.setImageResource(R.drawable.ic_hide_status_bar)

        (findViewById(R.id.buttonPageBack) as ImageButton?)?.setMargins(4.getDpiTopx(), 20.getDpiTopx(), 0, 0)
        (findViewById(R.id.pagesRightTopButtons) as LinearLayout?)?.setMargins(0, 20.getDpiTopx(), 8.getDpiTopx(), 0)
        (findViewById(R.id.airBnbHeader) as LinearLayout?)?.setMargins(0, 20.getDpiTopx(), 0, 0)
        // Publishes the non-immersive state that hideSystemUI sets the other way.
        viewModel.immersionMode.value = false
    }

    /**
     * Runs the showcase tutorial for the page, after binding currentFragment from the adapter map;
     * nothing happens when the pager or fragment is not available.
     */
    private fun showTutorial(page: Page) {
        (findViewById(R.id.pagerView) as MyCustomViewPager?)?.let { view ->
            currentFragment = (view.adapter as? ScreenSlidePagerAdapter)?.pageReferenceMap?.get((findViewById(R.id.pagerView) as MyCustomViewPager).currentItem) as? BasicPageFragment
                    ?: return
        } ?: return

        Log.d(TAG, "****** " + page.title)
        // Assign and ranking pages run their own fragment-scoped sequences. Every other type runs
        // the activity-level introduction, once per activity instance.
        when (page.type) {
            Page.PageType.Assign -> {
                startTutorialFragment(currentFragment?.explanations, currentFragment, "assignshowview", false)
            }
            Page.PageType.Ranking -> {
                startTutorialFragment(currentFragment?.explanations, currentFragment, "rankingshowview", false)
            }
            else -> {
                // The flag is set before starting, so later page changes do not start the sequence
                // again.
                if (!mainTutorialIsShown) {
                    mainTutorialIsShown = true
                    startTutorialFragment(explanations, null, "introductiontutorialpages", true)
                }
            }
        }
    }

    /**
     * Builds a showcase sequence from pairs of view id and text. singleUse with the sequence id
     * makes the library show each sequence only once on the device; the config adds a 500 ms delay
     * between steps.
     */
    private fun startTutorialFragment(explanations: List<Pair<Int, String>>?, fragment: Fragment?, sequenceId: String, isRound: Boolean) {
        explanations?.let { list ->
            val sequence = ShowcaseConfig()
            sequence.setDelay(500)
            val builder = MaterialShowcaseSequence(this)
            builder.singleUse(sequenceId)
            builder.setConfig(sequence)

            list.forEach { item: Pair<Int, String> ->
                // When a fragment is given, the view is looked up only inside that fragment
                var showCaseView: View? = findViewById(item.first)
                // With a fragment given, views are searched only in that fragment's view; a
                // missing view makes the !! below throw.
                if (fragment != null) {
                    showCaseView = fragment.view?.findViewById(item.first)
                }
                // Round steps serve the introduction; fragment tutorials use rectangles.
                if (isRound) {
                    builder.addSequenceItem(roundShowCase(showCaseView!!, item.second))
                } else {
                    builder.addSequenceItem(rectangleShowCase(showCaseView!!, item.second))
                }
            }
            builder.start()
        }
    }

    /**
     * A favourite shows a filled star with its own colours. Otherwise the outline star copies the
     * back button's colour filter, so it matches the header tint set by setHeaderButtonColor.
     */
    private fun toggleFavoriteStar(active: Boolean) {
        if (active) {
            (findViewById(R.id.buttonFavorite) as ImageButton?)?.setImageResource(R.drawable.ic_star)
            (findViewById(R.id.buttonFavorite) as ImageButton?)?.colorFilter = null
        } else {
            (findViewById(R.id.buttonFavorite) as ImageButton?)?.setImageResource(R.drawable.ic_star_outline)
            (findViewById(R.id.buttonFavorite) as ImageButton?)?.setColorFilter((findViewById(R.id.buttonPageBack) as ImageButton).colorFilter)
        }
    }

    /**
     * Moves the pager to the page after the one most recently answered, or to the saved index if
     * there is one. For example, with five pages and latest answer on index 2 the pager goes to 3;
     * a latest answer on index 4 wraps to 0; no answers give 0.
     */
    private fun updateProgress() {
        val adapter = this.adapter ?: return
        // Date(0) lets any parsed update time win the first comparison.
        var dateToCompare = Date(0)
        var indexToShow = -1
        val expectedIndexToShow = viewModel.activePageSequence.value ?: -1
        // Pages with unparsable or missing times are skipped. A page counts only if it has no
        // data, is not phone-mandatory, or has a correct answer, so an unmet mandatory page is
        // never treated as done.
        viewModel.pages.value?.forEachIndexed { index, page ->
            parseDate(page.answer?.updateTime)?.let {
                if (it > dateToCompare &&
                        (page.data == null || page.data?.phoneMandatoryCorrect != true || getPageAnswerState(page) == AnswerState.Correct)) {
                    dateToCompare = it
                    indexToShow = index
                }
            }
        }
        // Without a saved index, the pager goes to the page after the latest answer, wrapping to
        // the start past the end.
        if (expectedIndexToShow == -1) {
            indexToShow++
            if (indexToShow >= viewModel.pages.value?.size ?: 0)
                indexToShow = 0
        } else  // expected index to show > -1
            indexToShow = expectedIndexToShow

        // The adapter's progress is the 1-based position.
        adapter.progress = indexToShow + 1
        adapter.notifyDataSetChanged()

        // The first call jumps to the computed index and binds its buttons; later calls animate
        // one page forward from wherever the pager is.
        if (pageLoadFirstTime) {
            pageLoadFirstTime = false
            animatePagerTransition(true, indexToShow)
        } else {
            animatePagerTransition(true, null)
        }

        (findViewById(R.id.airBnbHeader) as LinearLayout?)?.alpha = 0F
        (findViewById(R.id.gradientBlackBasicPage) as View?)?.visibility = View.GONE

        // Index 0 fires no page change when the pager is already there, so its buttons are bound
        // here.
        if (viewModel.activePageSequence.value == 0) {
            viewModel.pages.value?.get(0)?.let { setButtons(it) }
        }
    }

    /**
     * Changes page either by a fake drag animated over one page width, or by scrolling straight to
     * an explicit position and binding it. The drag path is skipped while another fake drag is
     * running, and then nothing happens unless a position is given.
     */
    fun animatePagerTransition(forward: Boolean, explicitPosition: Int?) {
        if (findViewById(R.id.pagerView) as MyCustomViewPager? == null) {
            return
        }
        if ((findViewById(R.id.pagerView) as MyCustomViewPager?)?.isFakeDragging == false && explicitPosition == null) {
            // The drag covers the pager width minus the leading padding. A 1080 px pager without
            // padding drags 1080 px over 300 ms, and forward drags are negated so content moves
            // left.
            val anim = ValueAnimator.ofInt(0, (findViewById(R.id.pagerView) as MyCustomViewPager).width - if (forward) (findViewById(R.id.pagerView) as MyCustomViewPager).paddingLeft else (findViewById(R.id.pagerView) as MyCustomViewPager).paddingRight)
            anim.addListener(object : Animator.AnimatorListener {

                override fun onAnimationStart(animation: Animator) {}

                // Once the drag ends, the view model's active index is brought in line with where
                // the pager landed, which fires the activePageSequence observer.
                override fun onAnimationEnd(animation: Animator) {
                    try {
                        (findViewById(R.id.pagerView) as MyCustomViewPager?)?.endFakeDrag()
                        if (viewModel.activePageSequence.value != (findViewById(R.id.pagerView) as MyCustomViewPager?)?.currentItem) {
                            viewModel.activePageSequence.value = (findViewById(R.id.pagerView) as MyCustomViewPager?)?.currentItem
                        }
                    } catch (e: Exception) {
                    }
                }

                // A cancelled drag is still ended so the pager does not stay in fake drag mode.
                override fun onAnimationCancel(animation: Animator) {
                    try {
                        (findViewById(R.id.pagerView) as MyCustomViewPager?)?.endFakeDrag()
                    } catch (e: Exception) {
                    }
                }

                override fun onAnimationRepeat(animation: Animator) {}
            })
            anim.interpolator = DecelerateInterpolator()
            anim.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                // The animator gives absolute distances, so each frame drags only the change since
                // the previous frame.
                private var oldDragPosition = 0
                override fun onAnimationUpdate(animation: ValueAnimator) {
                    val dragPosition = animation.animatedValue as Int
                    val dragOffset = dragPosition - oldDragPosition
                    oldDragPosition = dragPosition
                    // Restarts the fake drag if something ended it mid-animation; fakeDragBy would
                    // throw without one, which the try block absorbs.
                    if ((findViewById(R.id.pagerView) as MyCustomViewPager?)?.isFakeDragging == false)
                        (findViewById(R.id.pagerView) as MyCustomViewPager?)?.beginFakeDrag()
                    try {
                        (findViewById(R.id.pagerView) as MyCustomViewPager?)?.fakeDragBy(dragOffset * if (forward) -1f else 1f)
                    } catch (e: Exception) {
                    }
                }
            })
            // 300 ms with deceleration gives a swipe-like transition.
            anim.setDuration(300)
            (findViewById(R.id.pagerView) as MyCustomViewPager?)?.beginFakeDrag()
            anim.start()
        } else {
            // simply scroll to new position
            if (explicitPosition != null) {
                (findViewById(R.id.pagerView) as MyCustomViewPager?)?.setCurrentItem(explicitPosition, true)
                // The active index is set directly here, since there is no drag end to sync it.
                viewModel.activePageSequence.value = explicitPosition
                viewModel.pages.value?.get(explicitPosition)?.let { setButtons(it) }
            }
        }
    }

    /**
     * Reports correct points over total points, as a whole percent, for the first N answered,
     * counted pages, where N is the pager's current index. For example, N = 3 with answered scores
     * 2, 1, 3 and the first and third correct gives 5 / 6 = 83. On the first page completion is
     * not called.
     */
    override fun calculateScore(completion: (Int) -> Unit) {
        val answeredPages = viewModel.pages.value
                ?.filter { getPageAnswerState(it) != AnswerState.None && answerShouldBeIncludedInScore(it) }

        // The !! throws if the pager is missing from the layout.
        if ((findViewById(R.id.pagerView) as MyCustomViewPager?)?.currentItem!! > 0) {
            // take counts answered pages, not pager positions, so unanswered pages before the
            // current one do not use up N.
            val currentPages = answeredPages?.take((findViewById(R.id.pagerView) as MyCustomViewPager?)?.currentItem!!)
            val total = currentPages?.sumByDouble { (it.score ?: 0).toDouble() } ?: 0.0
            val count = currentPages?.size?.toDouble()
            val correct = currentPages?.filter { filteredPage -> getPageAnswerState(filteredPage) == AnswerState.Correct && answerShouldBeIncludedInScore(filteredPage) }
                    ?.sumByDouble { (it.score ?: 0).toDouble() } ?: 0.0
            // With no pages taken the result is 100. If every taken page has a null or zero score,
            // the ratio is NaN and Math.round turns it into 0.
            completion(if (count != null) {
                if (count > 0) Math.round(correct / total * 100).toInt() else 100
            } else 0)
        }
    }

    /**
     * Reports leaderboard points over ten times the summed page scores, as a percent, for the
     * first N answered, counted pages. For example, scores 2 and 3 give 50 possible points, so 40
     * leaderboard points report 80. On the first page completion is not called.
     */
    override fun calculateScoreInPercentage(completion: (Int) -> Unit) {
        val answeredPages = viewModel.pages.value
                ?.filter { getPageAnswerState(it) != AnswerState.None && answerShouldBeIncludedInScore(it) }

        if ((findViewById(R.id.pagerView) as MyCustomViewPager?)?.currentItem!! > 0) {
            val currentPages = answeredPages?.take((findViewById(R.id.pagerView) as MyCustomViewPager?)?.currentItem!!)
            val max = currentPages?.size?.toDouble()
            val scoreSum = currentPages?.sumByDouble { (it.score ?: 0).toDouble() } ?: 0.0
            currentPages?.filter { filteredPage -> getPageAnswerState(filteredPage) == AnswerState.Correct && answerShouldBeIncludedInScore(filteredPage) }
            // Page scores are scaled by ten to match the points shown in showScoreEarnDialog.
            val total = scoreSum * 10
            val leaderboardScore = currentPages?.sumByDouble { (it.userLeaderboardScore ?: 0).toDouble() } ?: 0.0
            // With no pages taken the result is 100.
            completion(if (max != null) {
                if (max > 0) Math.round(leaderboardScore / total * 100).toInt() else 100
            } else 0)
        }
    }

    /**
     * Public so page fragments can check whether the introduction already ran.
     */
    fun getMainTutorialIsShown(): Boolean = mainTutorialIsShown

    /* Calculates the score of the answered pages up to the current pager item */
    override fun calculateScoreInValue(completion: (Int) -> Unit) {
        // Check if current page (and previous) is answered and that the pagetype should be included
        val answeredPageTypes = viewModel.pages.value?.filter {
            // Only pages with an answer and not excluded from the total are counted.
            getPageAnswerState(it) != AnswerState.None && answerShouldBeIncludedInScore(it)
        }

        // On the first page completion is not called.
        if (pagerView.currentItem > 0) {
            val answeredPages = answeredPageTypes?.take(pagerView.currentItem)
            val totalAnswers = answeredPages?.count()?.toDouble()

            /* Get score of answered pages */
            val correctAnswers = answeredPages?.filter {
                getPageAnswerState(it) == AnswerState.Correct &&
                    answerShouldBeIncludedInScore(it)
            }
            // Leaderboard scores are summed over all taken pages, so 10, 0 and 20 report 30.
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

        // Refreshes the star from the current fragment's page through handleAnswer.
        fragment?.apply {
            page?.let {
                handleAnswer(it)
            }
        }
    }

    /**
     * Ends this screen with RESULT_OK and opens a new pages screen for the next chapter, passing
     * the same story.
     */
    fun gotoNextChapter() {
        setResult(Activity.RESULT_OK, intent)
        ActivityCompat.finishAfterTransition(this)
        // The class literal comes from a new instance here; only the class is used as the intent
        // target.
        val intent = Intent(this, PagesActivity()::class.java)
        intent.putExtra("active_chapter", viewModel.nextChapter)
        intent.putExtra("active_story", viewModel.story)
        startActivityForResult(intent, ChaptersActivity.REQUEST_CODE_PAGES)
    }

    /**
     * Of the answer update, only the favourite flag affects this screen, through the star.
     */
    override fun handleAnswer(updatedPage: Page) {
        updatedPage.isFavorite?.let { toggleFavoriteStar(it) }
    }

    /**
     * Shows the top bar blur with a light overlay on light-header pages and a clear overlay on
     * other pages, or hides it. Without a current page nothing changes, which is the case at the
     * end of onCreate.
     */
    fun makeTopBarBlur(isBlur: Boolean) {
        val page = currentFragment?.page ?: return

        // The light overlay keeps dark header icons readable over the blurred content.
        if (isBlur && pageHasWhiteHeader(page)) {
            blurView.visibleOrGone(true, false)
            blurView.setOverlayColor(
                ContextCompat.getColor(
                    this,
                    R.color.white30
                )
            )
        } else if (isBlur && !pageHasWhiteHeader(page)) {
            blurView.visibleOrGone(true, false)
            blurView.setOverlayColor(
                ContextCompat.getColor(
                    this,
                    R.color.transparent
                )
            )
        } else {
            blurView.visibleOrGone(false, false)
        }
    }

    /**
     * Update preject progress based on answered question.
     * When last answer of Chapter is filled, show Finished Chapter screen
     */
    override fun moveToNextPage(updatedPage: Page) {
        // Once a page is answered, left swipes are allowed again and shouldGoNext lets the coming
        // page change past the mandatory check.
        pagerView.setLeftSwipeAllowed(true)
        // preventFastSkippingOfMandatoryPage consumes this on the next onPageSelected.
        shouldGoNext = true
        isScoreAnimationShow = false

        // Get all pages
        val pages = viewModel.pages.value

        // Check if fragmentPage is last page of chapter
        val index = pages?.indexOfFirst { it.id == updatedPage.id }

        // Get index of last page of Chapter
        val lastIndex = viewModel.pages.value?.size!! - 1

        // Check if last page is reached -> finish the chapter
        if (index != null && index == lastIndex) {

            // On the last page the result is OK and the finish is logged. After 200 ms the
            // finished dialog appears if there is a next chapter and the organisation shows the
            // link; otherwise the screen closes.
            val result = Intent()

            setResult(Activity.RESULT_OK, result)

            // The analytics event is logged once per arrival at the last page's next step.
            getGraph().analyticsService.logAnalyticsEvent(
                this@PagesActivity,
                "finished_chapter"
            )

            // The delay lets the feedback sheet close before the dialog or finish.
            Handler().postDelayed({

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
                // Returning from the full-screen video player restores position and volume on the
                // page's player and leaves it paused. Other requests, or a current fragment that
                // is not a video page, go to the base class.
                it.extras?.let { bundle ->

                    // Start fragment where full screen has stopped
                    val player = (currentFragment as VideoPageFragment).player
                    player?.apply {

                        // Get milliseconds playing from bundle
                        val milliSecondsPlaying = if (data.extras != null) {
                            // A missing position extra resumes from 0.
                            data.extras?.getLong(FullScreenVideoActivity.ARG_MILLI_SECONDS_PLAYING, 0L) ?: 0L
                        } else {
                            0L
                        }

                        // Get playing volume from bundle
                        val volume = bundle.getFloat(FullScreenVideoActivity.ARG_VIDEO_VOLUME, 0.0f)

                        seekTo(milliSecondsPlaying)
                        // Playback does not resume on its own; the user restarts it.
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
        // Logs the error and lets the base class show its error screen in the error container.
        // Each call adds a back stack listener that shows the button bar again once the stack is
        // empty.
        Log.e(TAG, error.toString())

        handleError(error, R.id.error_fragment_container)

        supportFragmentManager.let {
            it.addOnBackStackChangedListener {
                if (supportFragmentManager.backStackEntryCount == 0) showHideButtonBar(true)
            }
        }
    }

    /**
     * Leave pages screen when backpressed in started mode
     */
    @SuppressLint("MissingSuperCall")
    override fun onBackPressed() {

        // Back is ignored while the error fragment is shown. Otherwise each press undoes one
        // thing, in order: open feedback sheet, expanded glossary, full-screen embed, a child
        // fragment's back stack, the previous page. Only on the first page, or in visiting mode,
        // does the screen close.
        if (supportFragmentManager.findFragmentByTag("errortag") == null) {
            // Hide FeedbackBottomSheet when opened
            if (BottomSheetBehavior.from(bottom_sheet_feedback).state == BottomSheetBehavior.STATE_EXPANDED) {
                hideFeedback()
                return
            }

            // Collapse the GlossaryBottomSheet when expanded
            if (BottomSheetBehavior.from(bottom_sheet_glossary).state == BottomSheetBehavior.STATE_EXPANDED) {
                // The glossary is collapsed, not hidden, so one press does not remove it entirely.
                BottomSheetBehavior.from(bottom_sheet_glossary).state = BottomSheetBehavior.STATE_COLLAPSED
                return
            }

            // Clearing fullscreen fires its observer, which hides the embed layout and re-applies
            // the header.
            if (viewModel.fullscreen.value == true) {
                viewModel.fullscreen.value = false
                return
            }

            if (isVisiting == false) {
                // Page fragments with their own child back stack pop that first.
                if (pagerView.currentItem > 0) {
                    // Find fragment of current pager item
                    val item: Any?
                    item = adapter?.instantiateItem(pagerView, pagerView.currentItem)

                    val fragment: BasicPageFragment? = item as? BasicPageFragment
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
            // A null visiting flag reaches here without a result set.
            super.onBackPressed()
        }
    }

    /**
     * Ends a running fake drag of the pager, hides the button bar in landscape and shows it again
     * in portrait.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        // The button bar is hidden in landscape and restored in portrait.
        super.onConfigurationChanged(newConfig)

        // A fake drag left running across a configuration change would leave the pager stuck
        // mid-page.
        val isFakeDragging = pagerView?.isFakeDragging
        if (isFakeDragging == true) {
            pagerView?.endFakeDrag()
        }

        // Hide the button bar in landscape
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            buttonBar?.let {
                it.visibility = View.INVISIBLE
            }
        } else {
            buttonBar?.visibility = View.VISIBLE
            showHideButtonBar(true)
        }
    }

    /**
     * Reads the launch arguments, builds the layout, wires clicks and starts loading. If neither
     * the extras nor the saved state hold a chapter, setup stops right after the content view is
     * set. Extras win over the saved state for every key.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pages)

        // First select a chapter otherwise returns
        viewModel.chapter = (intent.extras ?: savedInstanceState)?.getParcelable("active_chapter") ?: return
        // The story is passed on to the next chapter in gotoNextChapter.
        viewModel.story = (intent.extras ?: savedInstanceState)?.getParcelable("active_story")
        // Bundle.getLong gives 0 for a missing key, so a bundle without "open_page" sets 0, which
        // matches only a page whose id is 0.
        openPageId = (intent.extras ?: savedInstanceState)?.getLong("open_page")
        // Missing visiting flags count as not visiting.
        isVisiting = (intent.extras ?: savedInstanceState)?.getBoolean("is_visiting") ?: false
        // A favourite opens at its page: the view model holds the pager index of the sequence.
        if (savedInstanceState == null) intent.getIntExtra(ARG_ACTIVE_PAGE_SEQUENCE, 0).takeIf { it > 0 }?.let { viewModel.activePageSequence.value = it - 1 }

        // The next call needs layout, clicks and adapter first, since loadData may run
        // loadPageLogic at once. A favourite sequence of 3 from the extra, handled just above,
        // becomes index 2 before that; 0 or a missing extra is ignored.
        initLayout()
        initClicks()
        loadData()

        // Show ButtonBar after 2 seconds
        Handler().postDelayed({
            // In visiting mode this only keeps the bar invisible.
            showHideButtonBar(true)
        }, CONST_LONG_DELAY)

        // The activity-level tutorial list is emptied before any fragment adds to it.
        explanations.clear()

        // API 22 and up use the shaped blur view; older versions use the plain fallback view.
        if (atLeastAPI(Build.VERSION_CODES.LOLLIPOP_MR1)) {
            findViewById<View>(R.id.blurBackgroundAPI21)?.visibility = View.GONE
            findViewById<CustomShapeBlurView>(R.id.blurBackground)?.visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.blurBackgroundAPI21)?.visibility = View.VISIBLE
            findViewById<CustomShapeBlurView>(R.id.blurBackground)?.visibility = View.GONE
        }

        // Sheets start hidden, and the blur is hidden while no page is bound.
        hideGlossaryBottomSheet()
        makeTopBarBlur(false)
    }

    /**
     * After any dialog closes, the current page's buttons and header are re-applied.
     */
    override fun onDismiss(dialog: DialogInterface?) {
        val page = viewModel.pages.value?.get(pagerView.currentItem) ?: return
        setButtons(page)
    }

    /**
     * The toolbar home button closes with RESULT_OK; the event is still passed on.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            setResult(Activity.RESULT_OK, Intent())
            ActivityCompat.finishAfterTransition(this)
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    /**
     * Re-checking on every scroll frame keeps the swipe block in step with the page being dragged.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        restrictLeftSwipeForMandatoryQuestion(position)
    }

    /**
     * Reacts to a new page: closes both sheets, applies mandatory rules, updates progress, pauses
     * and posts the page left behind, binds the new fragment and its buttons, and stores the index
     * in the view model.
     */
    override fun onPageSelected(position: Int) {
        // Hide feedback option...
        hideFeedback()

        // Hide BottomSheetLayout after page swipe...
        hideGlossaryBottomSheet()

        // The mandatory check runs first, since it may move the pager back before the swipe rule
        // reads it.
        preventFastSkippingOfMandatoryPage(position)
        restrictLeftSwipeForMandatoryQuestion()

        // Make the status bar transparent
        window.statusBarColor = ContextCompat.getColor(this, R.color.transparent)
        // The score dialog flag belongs to the page just left, so it is cleared.
        isScoreAnimationShow = false
        // The counter and segment bar follow the selected position.
        updateProgressBar(position)

        // The keyboard from a text page is closed when leaving it.
        if (currentFocus != null) {
            hideKeyboard()
        }

        // The new fragment is looked up by position in the adapter map after the old fragment is
        // handled.
        var fragment: BasicPageFragment?
        var fragmentPosition = position

        // Check if fragment is added...
        currentFragment?.let { currentItem ->
            if (!currentItem.isAdded) return

            // When a fragment item is switched then pause the video
            if (currentItem is VideoPageFragment) {
                // Video on the page left behind is paused.
                currentItem.videoGoToBackground()
            }

            // Moving forward posts the left page's answer; moving back does not.
            if (currentPosition < fragmentPosition) {
                gifSettingsPrivious()
                postPreviouslyScrolledPage(currentItem)
            } else if (currentPosition > fragmentPosition) {
                gifSettingsNext()
            }
            // currentPosition changes only when a current fragment exists. Until the first
            // fragment is set it stays -1.
            currentPosition = position
        }

        // Find fragment of current pager item
        fragment = (pagerView?.adapter as? ScreenSlidePagerAdapter)?.pageReferenceMap?.get(
            fragmentPosition
        ) as? BasicPageFragment

        // Without a fragment for this position, the buttons and active index stay as they were
        // until a later call.
        fragment?.let {
            currentFragment = it

            loadingProgressViewPages?.visibility = View.GONE

            // Get pages
            val pages = viewModel.pages.value ?: return

            // Update buttons for the selected page
            if (pages.isNotEmpty()) {
                // Buttons come from the list entry at the selected position.
                val page = pages[position]
                setButtons(page)
            }

            // Set active page sequence
            viewModel.activePageSequence.let { liveData ->
                if (liveData.value == null || liveData.value != fragmentPosition) {
                    // Only a changed index is written, since writing fires the observer that shows
                    // tutorials and sets the previous arrow.
                    liveData.value = fragmentPosition
                }
            }

            hideGlossaryBottomSheet()
        }
    }

    /**
     * Lets page fragments mark the introduction as shown so it is not started again.
     */
    fun setMainTutorialIsShown(mainTutorialIsShown: Boolean) {
        this.mainTutorialIsShown = mainTutorialIsShown
    }

    /**
     * Sheets may be restored open with the view state, so they are hidden each time the screen
     * becomes visible.
     */
    override fun onStart() {
        super.onStart()

        hideGlossaryBottomSheet()
        hideFeedback()
    }

    /**
     * Regaining focus re-applies immersion, but not while the feedback or info dialog is up, so
     * the bars do not change behind them.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (supportFragmentManager.findFragmentByTag("feedbackdialog") == null
            && supportFragmentManager.findFragmentByTag("infodialog") == null && hasFocus
        ) {
            showHideImmersion()
        }
    }

    /**
     * The course theme is applied in setButtons and the show methods instead.
     */
    override fun setTheme(theme: CustomTheme) {
        // Not used on this screen
    }

    /**
     * Fills the feedback sheet for the page's answer and then expands it.
     */
    override fun showFeedback(page: Page, updateTime: String?) {
        showFeedbackHelper(page, updateTime)
        BottomSheetBehavior.from(findViewById<ConstraintLayout>(R.id.bottom_sheet_feedback)).state = BottomSheetBehavior.STATE_EXPANDED
    }

    /**
     * Prepares the feedback sheet for a page: wires its buttons, builds the visual grid if the
     * page asks for one, and picks the correct, incorrect, mandatory or neutral layout from the
     * answer state. Listeners are replaced on every call, so they always refer to this page.
     */
    fun showFeedbackHelper(page: Page, updateTime: String?) {
        findViewById<ProgressBar>(R.id.loadingProgressViewPages)?.visibility = View.GONE
        // Retry only closes the sheet so the user can answer again on the same page.
        findViewById<ImageView>(R.id.retryButtonFeedBack)?.onClick {
            hideFeedback()
        }

        // Close also shows the score dialog if flagged, then advances through moveToNextPage.
        findViewById<ImageView>(R.id.closeButtonFeedBack)?.onClick {
            hideFeedback()
            if (isScoreAnimationShow) {
                showScoreEarnDialog(page.score)
            }
            moveToNextPage(page)
        }

        // Tapping the pager closes the sheet.
        findViewById<MyCustomViewPager>(R.id.pagerView)?.onClick {
            hideFeedback()
        }

        // The close arrow points the other way in right-to-left locales.
        if (isPhoneRtl()) {
            mirrorDrawable(findViewById(R.id.closeButtonFeedBack))
        }

        // The phone-specific mandatory flag wins when present; a null one falls back to
        // mandatoryCorrect, then to false.
        var mandatoryCorrect: Boolean = page.data?.phoneMandatoryCorrect ?: page.data?.mandatoryCorrect ?: false
        val visualFeedBackAvailable: Boolean = page.data?.visualFeedback ?: false

        // Order image pages get the order grid; other pages with visual feedback get the choice
        // grid.
        if (visualFeedBackAvailable) {
            if (page.type == Page.PageType.OrderImage)
                loadGridForOrderImage(page)
            else
                loadGrid(page)
        } else {
            findViewById<GridLayout>(R.id.choicesVisualFeedbackGrid)?.visibility = View.GONE
        }

        // The state read here is the page's own, so the page should already carry the posted
        // answer.
        val updatedPageScoreCalcAnswer = page.pageAnswerState
        when (updatedPageScoreCalcAnswer) {
            // Essay, photo essay and Likert pages never show right or wrong; they get the neutral
            // layout.
            AnswerState.Correct ->
                if (page.type != Page.PageType.Essay && page.type != Page.PageType.PhotoEssay && page.type != Page.PageType.Likert)
                    showCorrect(page, updateTime)
                else showNeutral(page)

            // Wrong answers on mandatory pages force a retry.
            AnswerState.InCorrect
            ->
                if (page.type != Page.PageType.Essay && page.type != Page.PageType.PhotoEssay && page.type != Page.PageType.Likert)
                    showIncorrect(page, mandatoryCorrect)
                else showNeutral(page)
            // An unanswered Likert page that is mandatory shows the prompt; other unanswered pages
            // get the neutral layout.
            AnswerState.None ->
                if (page.type == Page.PageType.Likert && mandatoryCorrect)
                    showMandatory(page)
                else showNeutral(page)

            else -> {}
        }

    }

    /**
     * Fills and expands the glossary sheet. The meaning is passed through captureTagsAndRemove
     * with "pl" and then rendered as HTML.
     */
    fun showGlossaryBottomSheet(glossaryTag: Page.GlossaryTag) {
        findViewById<TextView>(R.id.glossaryName).text = glossaryTag.replaceWith
        findViewById<HtmlTextView>(R.id.glossaryMeaning).setHtmlText(
            captureTagsAndRemove(glossaryTag.meaning, "pl")
        )
        BottomSheetBehavior.from(findViewById<ConstraintLayout>(R.id.bottom_sheet_glossary)).state = BottomSheetBehavior.STATE_EXPANDED
    }

    /**
     * Starts the show or hide spring for the button bar, or keeps it invisible in visiting mode; a
     * null visiting flag does nothing.
     */
    fun showHideButtonBar(visible: Boolean) {
        if (isVisiting == false) {
            // Showing is allowed even during a hide animation, which is then overtaken.
            if (visible && !buttonBarIsVisible) {
                showAnim.start()
                buttonBarIsAnimating = true
            } else if (!visible && !buttonBarIsAnimating && buttonBarIsVisible) {
                // Hiding starts only from a resting, visible bar and marks it hidden at once, so a
                // second hide call does nothing.
                hideAnim.start()
                buttonBarIsAnimating = true
                buttonBarIsVisible = false
            }
        } else if (isVisiting == true) {
            // Visitors never see the bar.
            findViewById<ConstraintLayout>(R.id.buttonBar)?.visibility = View.INVISIBLE
        }
    }

    /**
     * Decides the system bar state from immersionEnabled and screenIsImmersive.
     */
    fun showHideImmersion() {
        // While immersionEnabled is false, this and the next branch are not taken.
        if (immersionEnabled && !screenIsImmersive) {
            showSystemUI()
        } else if (immersionEnabled && screenIsImmersive) {
            hideSystemUI()
        } else if (!immersionEnabled) {
            // The immersion button is hidden because the mode cannot be entered.
            showSystemUI()
            findViewById<ImageButton>(R.id.immersionMode).visibility = View.GONE
        }
    }

    /**
     * Shows or hides the animated loader; the pagesLoading observer in loadData drives it.
     */
    fun showhideLoading(loaderVisible: Boolean) {
        if (loaderVisible)
            findViewById<LottieView>(R.id.loadingProgressView)?.visibility = View.VISIBLE
        else
            findViewById<LottieView>(R.id.loadingProgressView)?.visibility = View.GONE
    }

    /**
     * Sets the header bar's opacity and matches the status bar and icon colours to it. The default
     * colour mode hides the header with a transparent status bar and dark icons. Otherwise a
     * header below 0.9 alpha is treated as transparent: white icons and a dark status bar style.
     * At 0.9 and above the status bar turns white with dark icons on API 23+, or black below.
     */
    fun showHeader(opacity: Float, useDefaultColor: Boolean) {
        if (useDefaultColor) {
            window.statusBarColor = ContextCompat.getColor(this, R.color.transparent)
            setSystemBarTheme(this, false)
            findViewById<LinearLayout>(R.id.airBnbHeader)?.alpha = 0f
            findViewById<ImageButton>(R.id.embedFullScreenButton)?.setColorFilter(ContextCompat.getColor(this, R.color.black70), PorterDuff.Mode.SRC_IN)
        } else {
            findViewById<LinearLayout>(R.id.airBnbHeader)?.alpha = opacity
            findViewById<View>(R.id.airBnbHeaderUnderLine)?.alpha = opacity
            // At opacity 0.5 the favourite outline is tinted white; at 0.9 and above it is tinted
            // dark.
            val drawableColor = if (opacity < 0.9f) ContextCompat.getColor(this, R.color.white)
            else {
                ContextCompat.getColor(this, R.color.black70)
            }
            if (opacity < 0.9f) {
                window.statusBarColor = ContextCompat.getColor(this, R.color.transparent)
                setSystemBarTheme(this, true)
            } else {
                // Light status bars with dark icons need API 23, so older versions get a black
                // bar.
                if (atLeastAPI(23)) {
                    window.statusBarColor = ContextCompat.getColor(this, R.color.white)
                    setSystemBarTheme(this, false)
                } else {
                    window.statusBarColor = ContextCompat.getColor(this, R.color.black100)
                }
            }
            // Only the outline star is tinted, since toggleFavoriteStar gives a filled star no
            // filter.
            if (currentFragment?.page?.isFavorite == false) {
                findViewById<ImageButton>(R.id.buttonFavorite)?.setColorFilter(drawableColor, PorterDuff.Mode.SRC_IN)
            }
        }
    }

    /**
     * Replaces a page by id with a fresh list and reassigns it, so LiveData observers see the
     * change; an unknown id leaves the list as it is.
     */
    override fun updatePage(updatedPage: Page) {
        val index = viewModel.pages.value?.indexOfFirst { it.id == updatedPage.id } ?: -1
        if (index > -1) {
            // A copy is edited and assigned, rather than the list being changed in place.
            val list = viewModel.pages.value?.toMutableList()
            list?.set(index, updatedPage)
            viewModel.pages.value = list?.toList()
        }
    }

    /**
     * Writes the "n/total" counter and moves the segment bar to the 1-based position.
     */
    fun updateProgressBar(position: Int) {
        // With no pages the total is 1.
        val pageCount = viewModel.pages.value?.size ?: 1
        findViewById<AppCompatTextView>(R.id.labelPageCounter).text = "${position.inc()}/$pageCount"

        // Out-of-range positions fall back to the first segment while the label still shows them;
        // position 4 of 4 pages labels "5/4" and shows segment 1.
        if ((position + 1) in 1..pageCount && (position + 1) >= 1) {
            findViewById<SegmentProgressBar>(R.id.pageProgressView)?.setProgress(position + 1)
        } else
            findViewById<SegmentProgressBar>(R.id.pageProgressView)?.setProgress(1)
    }

    companion object {
        const val ARG_ACTIVE_PAGE_SEQUENCE = "active_page_sequence"
        const val ARG_NEXT_CHAPTER = "next_chapter"
        /**
         * Delay before the last page's finish step, and the delay before the button bar first
         * appears.
         */
        private const val CONST_DELAY_200L: Long = 200
        private const val CONST_LONG_DELAY: Long = 2000
    }

    // Adapter - pages view pager
    inner class ScreenSlidePagerAdapter constructor(fm: FragmentManager, val chapter: Chapter) : FragmentStatePagerAdapter(fm) {
        /**
         * Pager adapter for the chapter's pages. It reads the count and pages from the view model
         * each time and creates one fragment per page by type. pageReferenceMap maps a position to
         * the fragment built for it and drops it when the item is destroyed, so it holds only the
         * live pages within the offscreen limit.
         */
        var pageReferenceMap: MutableMap<Int, Fragment> = mutableMapOf()
        var isLast: Boolean = false
        var progress: Int = 0

        /**
         * Reading the LiveData each time means notifyDataSetChanged picks up a replaced list.
         */
        override fun getCount(): Int {
            return viewModel.pages.value?.size ?: 0
        }

        override fun getItem(position: Int): Fragment {
            val page = viewModel.pages.value?.get(position)
            // The !! throws if the pages list is null when a fragment is requested.
            val fragment = getPageFragment(chapter, page!!)
            pageReferenceMap[position] = fragment
            return fragment
        }

        /**
         * Keeps the map from pointing at fragments the pager has let go.
         */
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            super.destroyItem(container, position, `object`)
            pageReferenceMap.remove(position)
        }

        /**
         * Maps a page type to its fragment. Essay and photo essay share one fragment, as do embed
         * and social pages, and ranking, order image and order video. Any other type gets the
         * basic page fragment.
         */
        private fun getPageFragment(
            chapter: Chapter,
            page: Page
        ): Fragment {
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
