package com.taltaza.io.views.activities

import android.content.DialogInterface
import android.content.res.ColorStateList
import android.graphics.Outline
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.Log
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.CompoundButton
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.taltaza.io.R
import com.taltaza.io.extensions.getDpiTopx
import com.taltaza.io.extensions.inflate
import com.taltaza.io.extensions.isPhoneRtl
import com.taltaza.io.extensions.observe
import com.taltaza.io.extensions.observeNonNull
import com.taltaza.io.extensions.observeOnce
import com.taltaza.io.extensions.visibleOrInvisible
import com.taltaza.io.models.Page
import com.taltaza.io.util.GlideUrlWithQueryParameter
import com.taltaza.io.views.widgets.MyCustomViewPager
import com.taltaza.io.views.widgets.SegmentProgressBar
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target

class PagesActivity : BaseActivity(),
    ViewPager.OnPageChangeListener, PageControllerInterface,
    DialogInterface.OnDismissListener {

    private var buttonBarIsVisible = false
    private var buttonBarIsAnimating = false

    private fun initLayout() {

        window.navigationBarColor = ContextCompat.getColor(this, R.color.black100)
        // Below Android M the status bar gets the black30 color. From M on it is transparent.
        window.statusBarColor = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            ContextCompat.getColor(this, R.color.black30)
        } else {
            ContextCompat.getColor(this, R.color.transparent)
        }

        if (isPhoneRtl()) {
            // In right-to-left locales, turning the pager 180° around the Y axis mirrors it
            // horizontally. The arrow icons turn 180° in-plane instead, so that each one points
            // the other way.
            findViewById<MyCustomViewPager>(R.id.pagerView)?.rotationY = 180F
            findViewById<ImageView>(R.id.buttonNextButtonBar)?.rotation = 180F
            findViewById<ImageView>(R.id.buttonPreviousButtonBar)?.rotation = 180F
        }

        // Both buttons take their outline from the next button's drawing rect, so the previous
        // button is only clipped correctly while both share one size. A 100 px radius fully rounds
        // the ends of buttons up to 200 px across.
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
        loadViewPager()

        title = viewModel.chapter?.title

        findViewById<SegmentProgressBar>(R.id.pageProgressView)?.progress = 1
        findViewById<ProgressBar>(R.id.loadingProgressViewPages)?.visibility = View.GONE

        // These end listeners clear the animating flag and set visibility, keeping both flags in
        // step with the finished animation.
        showAnim.addEndListener { _, _, _, _ ->
            buttonBarIsAnimating = false
            buttonBarIsVisible = true
        }

        hideAnim.addEndListener { _, _, _, _ ->
            buttonBarIsAnimating = false
            buttonBarIsVisible = false
        }

        initImmersionMode()
        showHideImmersion()
        setChapterHeader()
    }

    private fun loadData() {
        // Pages are fetched only when the view model holds none yet. Otherwise the held list is
        // reused directly.
        if (viewModel.pages.value == null) {
            viewModel.pagesLoading.observeNonNull(this) {
                showhideLoading(it)
            }

            viewModel.getPages()
            viewModel.pages.observeOnce(this) {
                // Only a non-null list starts page logic. This observer is registered through
                // observeOnce.
                if (it != null) {
                    Log.v("isPageUpdate", "$it")
                    loadPageLogic()
                }
            }
        } else {
            loadPageLogic()
        }

        viewModel.activePageSequence.observe(this) {
            // This skips the tutorial while the activity is closing. The value is used as an index
            // into pages, so the first page, index 0, hides the previous button.
            if (!isFinishing && it != null) {
                viewModel.pages.value?.get(it)?.let { page ->
                    showTutorial(page)
                }

                findViewById<ImageView>(R.id.buttonPreviousButtonBar)?.visibleOrInvisible(it > 0, false)
            }
        }

        viewModel.fullscreen.observeNonNull(this) { matchParent ->
            embedCloseButtonVisible(matchParent)
            (if (matchParent) 900L to { showHideImmersion() }
            else 300L to { showHideImmersion() }).also {
                g3.c_2.d(it.first, it.second)
            }
        }

        viewModel.immersionMode.observeNonNull(this) { }
    }


    private fun loadGrid(mPage: Page?) {
        // This clears tiles from any earlier call before new ones are added.
        findViewById<GridLayout>(R.id.choicesVisualFeedbackGrid).removeAllViews()
        findViewById<GridLayout>(R.id.choicesVisualFeedbackGrid).visibility = View.VISIBLE

        // The answered ids are sorted, so tiles appear in id order. A null page or answer returns
        // here and leaves the grid visible but empty.
        val feedbackAnswerChoices =
            mPage?.answer?.multiChoiceImageAnswers?.sorted() ?: return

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

            // Every answered id must exist among the page's choices, because first throws
            // NoSuchElementException when no choice matches.
            val selectedAnswerChoice =
                mPage?.data?.multiChoiceImageAnswers?.first { it.id == selectedChoiceId }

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

            // A choice is correct only when it is answered and flagged correct == true. A null
            // flag counts as wrong.
            val isCorrectChoice =
                mPage?.data?.multiChoiceImageAnswers?.filter {
                    it.correct == true
                }?.firstOrNull { it.id == selectedChoiceId } != null

            // A wrong tile swaps its check button for the error icon. A correct tile instead gets
            // a border tinted with the success color. SRC_IN keeps the border's shape and replaces
            // its color.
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
            // The tile shows the chosen state but cannot be toggled. The checkButtonView in both
            // layouts must be a CompoundButton, or the cast above throws ClassCastException.
            feedbackCheckButtonView.isEnabled = false
            findViewById<GridLayout>(R.id.choicesVisualFeedbackGrid).addView(mCheckButton)
        }
    }

    private fun loadGridForOrderImage(mPage: Page?) {
        findViewById<GridLayout>(R.id.choicesVisualFeedbackGrid)?.removeAllViews()
        findViewById<GridLayout>(R.id.choicesVisualFeedbackGrid)?.visibility = View.VISIBLE

        val feedbackAnswerChoices =
            mPage?.answer?.orderAnswers ?: return

        val isMultiChoiceAllowed = mPage?.data?.allowMultipleAnswers ?: false

        // This builds one tile for every image on the page, in page order, not only for the
        // answered ones.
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

            // The answer map is keyed by the image id as a string. A tile counts as correct only
            // when its stored value equals its own id, so a missing key gives null and marks the
            // tile wrong.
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
}
