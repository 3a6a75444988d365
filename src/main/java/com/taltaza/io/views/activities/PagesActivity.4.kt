package com.taltaza.io.views.activities

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.TranslateAnimation
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.taltaza.io.BuildConfig
import com.taltaza.io.R
import com.taltaza.io.extensions.gone
import com.taltaza.io.extensions.onClick
import com.taltaza.io.extensions.visible
import com.taltaza.io.models.Page
import com.taltaza.io.models.getContrastColor
import com.taltaza.io.models.getContrastContrastColor
import com.taltaza.io.models.getPrimaryColor
import com.taltaza.io.models.getPrimaryContrastColor
import com.taltaza.io.models.isDraft
import com.taltaza.io.util.GlideUrlWithQueryParameter
import com.taltaza.io.views.fragments.pages.BasicPageFragment
import com.taltaza.io.views.widgets.MyCustomViewPager
import com.taltaza.io.views.widgets.SegmentProgressBar
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView

class PagesActivity : BaseActivity(), ViewPager.OnPageChangeListener, PageControllerInterface,
    DialogInterface.OnDismissListener {

    private var adapter: ScreenSlidePagerAdapter? = null
    private var currentFragment: BasicPageFragment? = null
    private var screenIsImmersive = false
    private var darkMode = false

    /**
     * The mask colour is black at alpha 220 of 255, about 86% opaque, so only the circled target
     * stays clearly visible.
     */
    private fun roundShowCase(view: View, text: String): MaterialShowcaseView {
        return MaterialShowcaseView.Builder(this)
            .setSkipText(getString(R.string.skip_showview))
            .setTarget(view)
            .setShapeColor(Color.GREEN)
            .setMaskColor(Color.argb(220, 0, 0, 0))
            .setDismissText(getString(R.string.got_it_showview))
            .withCircleShape()
            .setContentText(text)
            .build()
    }

    private fun runAnimation(
        icElementCircle1: ImageView,
        icElementCircle2: ImageView,
        icElementStar1: ImageView,
        icElementStar2: ImageView,
        icElementStar3: ImageView
    ) {
        // Each animation moves its views 50 px from the left, right or below back to their resting
        // position in 700 ms. animFromLeft and animFromBottom each drive two views, so those pairs
        // move in step.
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
     * Resetting the loaded animation and clearing any running one makes the slide-out always start
     * from its first frame, even when the view is still mid-animation.
     */
    private fun runAnimationFlyOut(view: View) {
        val slideDown = AnimationUtils.loadAnimation(this, R.anim.slide_bottom_out)
        slideDown.reset()
        view.clearAnimation()
        view.startAnimation(slideDown)
    }

    private fun setButtons(page: Page) {

        // The page-type label appears only in the debug flavour.
        if (BuildConfig.FLAVOR == "debug") {
            this.findViewById<LinearLayout>(R.id.pagesPageTypeLayout)?.let {
                it.visibility = View.VISIBLE
                this.findViewById<TextView>(R.id.pagesPageType)?.text = page.type.toString()
            }
        }

        // The spinner is hidden and the button bar shown as soon as a page is bound, before any
        // theming.
        this.findViewById<ProgressBar>(R.id.loadingProgressViewPages)?.visibility = View.GONE
        showHideButtonBar(true)

        // An empty info string hides the button the same way null does. The click handler still
        // maps null to "" on its own.
        if (page.info != null && page.info != "") {
            this.findViewById<ImageButton>(R.id.infoButtonView)?.visible()
        } else {
            this.findViewById<ImageButton>(R.id.infoButtonView)?.gone()
        }

        findViewById<ImageButton>(R.id.infoButtonView)?.setOnClickListener {
            val pageInfo = page.info ?: ""
            showInfoPage(pageInfo, page.directLink)
        }

        // Fullscreen is reset on every page, and defaults to false when the page has no data or no
        // flag.
        this.viewModel.fullscreen.value = page.data?.fullEmbeddedPage ?: false

        findViewById<ImageButton>(R.id.embedFullScreenButton)?.onClick {
            this.viewModel.fullscreen.value = false
            findViewById<ConstraintLayout>(R.id.embedFullScreenLayout)?.visibility = View.GONE
        }

        this.findViewById<ImageButton>(R.id.immersionMode)?.setOnClickListener {
            val uiOptions = window.decorView.systemUiVisibility
            // Immersive when the decor view is not in the plain stable fullscreen layout
            screenIsImmersive =
                uiOptions != (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_FULLSCREEN)
            findViewById<LinearLayout>(R.id.airBnbHeader)?.let {
                // Dark mode needs the header to be at most 90% opaque and the page to have a black
                // header. When the header view is missing, the previous value is kept.
                darkMode = it.alpha <= 0.9f && pageHasBlackHeader(page)
            }
            showHideImmersion()
        }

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

        // The Next button's accessibility label reads "check" on pages that need an answer check,
        // and "next page" otherwise.
        if (pageRequiresCheck(page.type)) {
            this.findViewById<ImageView>(R.id.buttonNextButtonBar)?.contentDescription =
                getString(R.string.check_text)
        } else {
            this.findViewById<ImageView>(R.id.buttonNextButtonBar)?.contentDescription =
                getString(R.string.next_page)
        }

        // With no course theme, the nav buttons, page counter and spinner keep whatever colours
        // they already had. The casts below also require both nav button backgrounds to resolve to
        // a GradientDrawable, and the non-null cast throws when a button or its background is
        // absent.
        val theme = userPrefs.course?.theme

        if (theme != null) {
            // Interaction pages use contrast fills with contrast-of-contrast icons, a white
            // counter and a primary spinner. Other pages invert this to primary fills,
            // primary-contrast icons, a black70 counter and a contrast spinner.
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

        // darkMode is only recomputed in the immersion click handler, so this call uses the value
        // from the latest toggle, or false before any toggle.
        setHeaderByPageType(page, darkMode)

        showHideImmersion()

        // The fragment is looked up only once, by the pager's current item (0 when the pager is
        // missing). If that slot holds no BasicPageFragment, the method returns here, so
        // handleAnswer, scrolling, re-enabling Next and the Previous listener are all skipped.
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

        val currentPage = currentFragment?.page
        if (currentPage != null) {
            handleAnswer(currentPage)
        }

        this.currentFragment?.scrollToTop()
        // Next is re-enabled here for every page that reaches this point.
        this.findViewById<ImageView>(R.id.buttonNextButtonBar)?.isEnabled = true
        this.findViewById<ImageView>(R.id.buttonPreviousButtonBar)?.setOnClickListener {
            animatePagerTransition(false, null)
            hideGlossaryBottomSheet()
        }
    }

    private fun setChapterHeader() {
        val chapter = this.viewModel.chapter
        this.findViewById<TextView>(R.id.chapterTitle).text = chapter?.title
        // The placeholder shows while the chapter image loads and also when loading fails.
        Glide.with(this).load(GlideUrlWithQueryParameter(chapter?.imageUrl))
            .apply(
                RequestOptions()
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
            )
            .into(this.findViewById<AppCompatImageView>(R.id.imageChapter))
    }

    /**
     * One tint is applied to every header control and the chapter title, and any view missing from
     * the layout is skipped.
     */
    private fun setHeaderButtonColor(color: Int) {
        findViewById<ImageButton>(R.id.infoButtonView)?.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        findViewById<ImageButton>(R.id.buttonPageBack)?.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        findViewById<ImageButton>(R.id.buttonFavorite)?.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        this.findViewById<ImageButton>(R.id.immersionMode)?.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        this.findViewById<ImageButton>(R.id.embedFullScreenButton)?.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        findViewById<TextView>(R.id.chapterTitle)?.setTextColor(color)
    }
}
