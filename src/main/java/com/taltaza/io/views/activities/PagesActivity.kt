package com.taltaza.io.views.activities

import android.content.DialogInterface
import android.graphics.Color
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import com.taltaza.io.R
import com.taltaza.io.extensions.dpiTopx
import com.taltaza.io.extensions.onClick
import com.taltaza.io.extensions.setMargins
import com.taltaza.io.extensions.visibleOrGone
import com.taltaza.io.getGraph
import com.taltaza.io.models.AnswerState
import com.taltaza.io.models.Page
import com.taltaza.io.services.StoryService
import com.taltaza.io.util.animate
import com.taltaza.io.viewmodel.PagesViewModel
import com.taltaza.io.viewmodel.ViewModelFactory
import com.taltaza.io.views.fragments.pages.BasicPageFragment
import com.taltaza.io.views.fragments.pages.VideoPageFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import kotlinx.android.synthetic.main.activity_pages.*
import kotlin.random.Random

class PagesActivity : BaseActivity(), ViewPager.OnPageChangeListener, PageControllerInterface, DialogInterface.OnDismissListener {
  private var adapter: ScreenSlidePagerAdapter? = null
  private var buttonBarIsAnimating = false
  private var buttonBarIsVisible = false
  private var currentFragment: BasicPageFragment? = null
  private var isScoreAnimationShow = false
  private var mainTutorialIsShown = false
  private var openPageId: Long? = null
  private var shouldGoNext = false
  private val TAG = "PAGES ACTIVITY"
  private val storyService: StoryService by lazy {
    getGraph().storyService
  }
  /**
   * -1 means no page has been selected yet.
   */
  private var currentPosition: Int = -1
  private var screenIsImmersive = true
  private val immersionEnabled = true
  private var darkMode = true
  private var pageLoadFirstTime = true

  private var isVisiting: Boolean? = false

  private val showAnim by lazy {
    animate(this, buttonBar, 0f, 1f, 1500f, DynamicAnimation.TRANSLATION_Y)
  }
  private val hideAnim by lazy {
    animate(this, buttonBar, 80.dpiTopx.toFloat(), 1f, 1500f, DynamicAnimation.TRANSLATION_Y)
  }
  private val viewModel: PagesViewModel by lazy {
    ViewModelProviders.of(this, ViewModelFactory.getInstance(this)).get(PagesViewModel::class.java)
  }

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
   * A page counts toward the total score unless excludeFromTotalScore is exactly true. A false
   * value, a null flag or null data all leave it included.
   */
  private fun answerShouldBeIncludedInScore(page: Page) =
    !(page.data?.excludeFromTotalScore != false && page.data?.excludeFromTotalScore != null)

  private fun embedCloseButtonVisible(visible: Boolean = true) {
    if (visible) doAfter(200) {
      // The button starts 40dp to the left before its slide animation runs.
      shineEmbedButton?.translationX = (-40f).dpiTopx
      animate(this@PagesActivity, shineEmbedButton, 40f.dpiTopx, 1f, 100f, DynamicAnimation.TRANSLATION_X).start()
    }
    embedFullScreenLayout?.visibleOrGone(visible)
    // getOrNull makes this a no-op when pages are not loaded or the position is out of range.
    viewModel.pages?.value?.getOrNull(pagerView.currentItem)?.run {
      setHeaderByPageType(this, visible)
    }
  }

  private fun initClicks() {
    buttonNextButtonBar?.onClick {
      if (viewModel.pages.value != null) {
        // The cached fragment is preferred. Otherwise the adapter is asked for the fragment at the
        // current pager position.
        val fragment: BasicPageFragment? = currentFragment
          ?: (adapter?.instantiateItem(pagerView, pagerView.currentItem) as? BasicPageFragment)

        fragment?.setSubmitted(true)
        fragment?.stopGifAnimation()

        if (fragment is VideoPageFragment) {
          fragment.videoGoToBackground()
        }

        //*** CHECKING IF ANSWER CORRECT **/
        fragment?.page?.type?.let {
          // The page is posted before its answer is checked, and both run only when the page type
          // is known.
          fragment.postPage()
          pageRequiresCheck(it)
        }
        hideGlossaryBottomSheet()
      }
    }

    buttonPageBack?.onClick {
      // In fullscreen, back goes through onBackPressed instead of closing the activity with
      // RESULT_CANCELED.
      if (viewModel?.fullscreen?.value != true) {
        setResult(RESULT_CANCELED, intent)
        ActivityCompat.finishAfterTransition(this)
      } else
        onBackPressed()
    }

    buttonFavorite?.onClick {
      postFavoritePage()
    }
  }

  /**
   * Only Correct and InCorrect have feedback arrays. Any other state yields an empty array, and
   * random() on an empty array throws NoSuchElementException.
   */
  private fun getTitle(answerState: AnswerState) = when (answerState) {
    AnswerState.Correct   -> resources.getStringArray(R.array.feedback_correct)
    AnswerState.InCorrect -> resources.getStringArray(R.array.feedback_incorrect)
    else                  -> arrayOf<String>()
  }.random(Random.Default)

  private fun gifSettingsNext() {
    try {
      val currentFragment: BasicPageFragment? = ((adapter?.instantiateItem(pagerView, pagerView.currentItem)) as? BasicPageFragment)
      currentFragment?.startGifAnimation()
      // After moving forward, the page at currentItem - 1 is the one just left, so its gif is
      // stopped.
      val previousFragment: BasicPageFragment? = ((adapter?.instantiateItem(pagerView, pagerView.currentItem - 1)) as? BasicPageFragment)
      previousFragment?.stopGifAnimation()
    } catch (e: Exception) {
    }
  }

  private fun gifSettingsPrivious() {
    try {
      val currentFragment: BasicPageFragment? = ((adapter?.instantiateItem(pagerView, pagerView.currentItem)) as? BasicPageFragment)
      currentFragment?.startGifAnimation()
      // After moving back, the page just left is at currentItem + 1.
      val previousFragment: BasicPageFragment? = ((adapter?.instantiateItem(pagerView, pagerView.currentItem + 1)) as? BasicPageFragment)
      previousFragment?.stopGifAnimation()
    } catch (e: Exception) {
    }
  }

  private fun initImmersionMode() {
    // The value 4 is View.SYSTEM_UI_FLAG_FULLSCREEN. When that bit clears, the status bar has come
    // back, so the immersion state is toggled to match.
    window.decorView.setOnSystemUiVisibilityChangeListener { flags ->
      if (flags and 4 == 0) {
        showHideImmersion()
      }
    }
  }

  private fun hideFeedback() {
    BottomSheetBehavior.from(bottom_sheet_feedback).apply {
      state = BottomSheetBehavior.STATE_HIDDEN
    }
  }

  private fun hideGlossaryBottomSheet() {
    BottomSheetBehavior.from(bottom_sheet_glossary).apply {
      state = BottomSheetBehavior.STATE_HIDDEN
    }
  }

  private fun hideSystemUI() {
    window.decorView.systemUiVisibility =
      View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        // Set the content to appear under the system bars so that the
        // content doesn't resize when the system bars hide and show.
        .or(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)

        // Hide the status bar
        .or(View.SYSTEM_UI_FLAG_FULLSCREEN)

    immersionMode?.setImageResource(R.drawable.ic_show_status_bar)
    // Content is laid out under the status bar, so the top controls get explicit margins.
    buttonPageBack?.setMargins(4.dpiTopx, 8.dpiTopx, 0, 0)
    pagesRightTopButtons?.setMargins(0, 8.dpiTopx, 8.dpiTopx, 0)
    airBnbHeader?.setMargins(0, 0, 0, 0)
    viewModel.immersionMode.value = true
  }

  companion object {
    const val ARG_ACTIVE_PAGE_SEQUENCE = "active_page_sequence"
    const val ARG_NEXT_CHAPTER = "next_chapter"
  }
}
