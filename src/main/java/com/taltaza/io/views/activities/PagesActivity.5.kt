package com.taltaza.io.views.activities

import android.content.DialogInterface
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.viewpager.widget.ViewPager
import com.taltaza.io.R
import com.taltaza.io.getCourseTheme
import com.taltaza.io.extensions.visible
import com.taltaza.io.models.AnswerState
import com.taltaza.io.models.Page
import com.taltaza.io.models.getContrastColor
import com.taltaza.io.models.getContrastTextColor
import com.taltaza.io.models.getPageAnswerState
import com.taltaza.io.models.getPrimaryColor
import com.taltaza.io.util.animate
import com.taltaza.io.views.fragments.ChapterFinishedFragment
import com.taltaza.io.views.fragments.pages.BasicPageFragment
import com.taltaza.io.views.fragments.pages.EmbedFragment
import com.taltaza.io.views.widgets.ThemingTextView

class PagesActivity : BaseActivity(), ViewPager.OnPageChangeListener, PageControllerInterface,
    DialogInterface.OnDismissListener {

    private var currentFragment: BasicPageFragment? = null
    private var isScoreAnimationShow = false
    private var darkMode = false

    private fun setHeaderByPageType(page: Page, darkExplicitly: Boolean?) {

        // The passed value is ignored while an EmbedFragment is attached; its fullscreen state
        // decides instead, and an unset state counts as not dark.
        var darkExplicitly = darkExplicitly
        if (currentFragment is EmbedFragment && (currentFragment as EmbedFragment).isAdded) {
            darkExplicitly = viewModel.fullscreen.value ?: false
        }

        val textColor: Int
        // A black-header page, or an explicit true, wins over a white-header page even when both
        // apply.
        if (pageHasBlackHeader(page) || darkExplicitly == true) {
            run {
                findViewById<View>(R.id.gradientBlackBasicPage)?.visible()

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
                        // White is chosen only when white against the primary colour has a
                        // contrast ratio above 1.5. White on white gives 1.0, so a white primary
                        // falls back to black70.
                        ContextCompat.getColor(this, R.color.white)
                    else
                        ContextCompat.getColor(this, R.color.black70)

                textColor = titleColor
                // In dark mode the header is hidden at once, while the light branch animates its
                // alpha back in.
                findViewById<LinearLayout>(R.id.airBnbHeader)?.alpha = 0f
                darkMode = true

                findViewById<ImageButton>(R.id.embedFullScreenButton)?.setImageResource(R.drawable.ic_fullscreen_exit_white_24dp)

            }
        } else if (pageHasWhiteHeader(page) || darkExplicitly == false) {

            textColor = ContextCompat.getColor(this, R.color.black70)

            animate(this, findViewById<LinearLayout>(R.id.airBnbHeader),1f,1f,1500f,DynamicAnimation.ALPHA).start()
            findViewById<View>(R.id.airBnbHeaderUnderLine).alpha = 0f

            findViewById<View>(R.id.gradientBlackBasicPage)?.visibility = View.GONE
            darkMode = false

            findViewById<ImageButton>(R.id.embedFullScreenButton)?.setImageResource(R.drawable.ic_fullscreen)
        } else {

            // Neither header type nor an explicit choice applies, so header alpha and the
            // fullscreen icon keep whatever the last branch set.
            findViewById<View>(R.id.gradientBlackBasicPage)?.visibility = View.GONE
            textColor = ContextCompat.getColor(this, R.color.black70)
            darkMode = false
        }

        // Every branch assigns textColor, so the header buttons are recoloured on each call.
        setHeaderButtonColor(textColor)
    }

    private fun setSystemBarTheme(pActivity: AppCompatActivity, pIsDark: Boolean) {

        // Fetch the current flags.
        val lFlags = pActivity.window.decorView.systemUiVisibility
        // Update the SystemUiVisibility depending on whether we want a Light or Dark theme.
        pActivity.window.decorView.systemUiVisibility = if (pIsDark) lFlags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv() else lFlags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

    }

    private fun showCorrect(page: Page, updateTime: String?) {
        // The score animation is flagged only for leaderboard courses with a null or empty
        // updateTime, and this method never clears the flag.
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

        // The titles stay visible only when the explanation is an empty string; a null explanation
        // also hides them, because `isEmpty()` then yields null, not true.
        if (page.data?.correctExplanation?.isEmpty() != true) {
            //Full screen Feedback case
            findViewById<ThemingTextView>(R.id.resultTextView)?.visibility    = View.INVISIBLE
            findViewById<ThemingTextView>(R.id.contentTitle)?.visibility      = View.INVISIBLE
        }
    }

    private fun showExplanation(explanation: String?) {
        // Null and empty explanations are treated alike: the text is cleared and the view
        // collapsed.
        if (explanation.isNullOrEmpty()) {
            findViewById<ThemingTextView>(R.id.informationView)?.text      = ""
            findViewById<ThemingTextView>(R.id.informationView)?.visibility = View.GONE
        } else {
            findViewById<ThemingTextView>(R.id.informationView)?.setHtmlText("$explanation")

            val theme =
                getCourseTheme(this)

            // Without a course theme the link colour is left at the view's default.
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

    private fun showFinishedChapter() {
        if (viewModel.nextChapter != null) {
            // A second call while the dialog is still attached removes it instead of stacking
            // another. Nothing happens without a next chapter.
            val fragment = supportFragmentManager.findFragmentByTag("chapterfinished")
            if (fragment == null) {
                ChapterFinishedFragment.newInstance(viewModel.nextChapter?.id, viewModel.nextChapter?.title).show(supportFragmentManager, "chapterfinished")
            } else {
                supportFragmentManager.beginTransaction().remove(fragment).commit()
            }
        }
    }

    private fun showIncorrect(page: Page, mustRetry: Boolean) {
        val explanation =
            page.data?.incorrectExplanation

        showExplanation(explanation)

        // When a retry is required, the close button is disabled, dimmed and hidden so the retry
        // button is the only way on.
        if (mustRetry) {
            findViewById<ImageView>(R.id.closeButtonFeedBack)?.isEnabled = false
            findViewById<ImageView>(R.id.closeButtonFeedBack)?.alpha = .5F
            findViewById<ImageView>(R.id.closeButtonFeedBack)?.visibility = View.GONE
            findViewById<ImageView>(R.id.retryButtonFeedBack)?.visibility = View.VISIBLE
        }

        displayHeader(View.VISIBLE)

        val showLeaderBoard = userPrefs.course?.showLeaderBoard
        // On leaderboard courses the retry button is hidden even when mustRetry is set. With no
        // course loaded, the result title is left unchanged.
        if (showLeaderBoard == true) {
            findViewById<ThemingTextView>(R.id.resultTextView)?.text  = resources.getString(R.string.feedback_title_incorrect_2)
            findViewById<ImageView>(R.id.retryButtonFeedBack)?.visibility = View.GONE
        } else if (showLeaderBoard == false) {
            findViewById<ThemingTextView>(R.id.resultTextView)?.text = getTitle(AnswerState.InCorrect)
        }

        findViewById<View>(R.id.backgroundFeedBack)?.setBackgroundResource(R.drawable.background_gradient_incorrect_answer)

        // As in showCorrect, a null incorrect explanation also takes this branch; only an empty
        // string keeps the titles visible.
        if (page.data?.incorrectExplanation?.isEmpty() != true) {
            //Full screen Feedback case Fullscreen and view feedback
            findViewById<ThemingTextView>(R.id.resultTextView)?.visibility    = View.INVISIBLE
            findViewById<ThemingTextView>(R.id.contentTitle)?.visibility      = View.INVISIBLE
        }
    }

    private fun showMandatory(page: Page) {
        val explanation =      resources.getString(R.string.feedback_please_answer)

        showExplanation(explanation)
        findViewById<ImageView>(R.id.closeButtonFeedBack)?.visibility = View.VISIBLE
        findViewById<ImageView>(R.id.closeButtonFeedBack)?.isEnabled = true
        findViewById<ImageView>(R.id.closeButtonFeedBack)?.alpha = 1F

        displayHeader(View.INVISIBLE)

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

    private fun showNeutral(page: Page) {
        val explanation = page.data?.explanation
        showExplanation(explanation)
        // A missing mandatoryCorrect flag counts as not mandatory, so no retry is forced.
        val mustRetry = page.data?.mandatoryCorrect ?: false

        findViewById<ImageView>(R.id.retryButtonFeedBack)?.visibility = View.GONE
        findViewById<ImageView>(R.id.closeButtonFeedBack)?.visibility = View.VISIBLE
        findViewById<ImageView>(R.id.closeButtonFeedBack)?.isEnabled = true
        findViewById<ImageView>(R.id.closeButtonFeedBack)?.alpha = 1F
        displayHeader((View.INVISIBLE))
        when (page.type) {
            Page.PageType.Essay -> {

                // Retry replaces close only when the answer is mandatory and currently judged
                // incorrect.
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
                // Page types other than essays get a blank title in neutral feedback.
                findViewById<ThemingTextView>(R.id.contentTitle).text = ""
            }
        }

        val theme =
            getCourseTheme(this)

        theme?.let {
            findViewById<ThemingTextView>(R.id.contentTitle)?.setTextColor(theme.getContrastTextColor(this, R.color.contrastOnWhite))
        }

        findViewById<View>(R.id.backgroundFeedBack)?.setBackgroundResource(R.drawable.background_gradient_neutral_answer)

        // A null explanation also takes this branch, so only an empty string keeps the titles
        // shown.
        if (page.data?.explanation?.isEmpty() != true) {
            //Full screen Feedback case
            findViewById<ThemingTextView>(R.id.resultTextView)?.visibility    = View.INVISIBLE
            findViewById<ThemingTextView>(R.id.contentTitle)?.visibility      = View.INVISIBLE
        }
    }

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
            // Shown points are the score times ten, so a score of 3 reads as 30 points and "+ 30".
            // A null score leaves the layout's own text.
            earnPointsText.text = String.format(resources.getString(R.string.you_earned_30_points), score * 10)
            earnPointsScore.text = "+ ${score * 10}"
        }

        dialog.show()

        runAnimation(icCircle1, icCircle2, icStar1, icStar2, icStar3)

        // The dialog closes by itself after 1500 ms even if the close button was never tapped.
        Handler().postDelayed({ dialog.dismiss() }, (1500).toLong())
    }

}
