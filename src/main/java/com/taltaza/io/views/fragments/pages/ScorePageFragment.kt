/*
 * Shows a score page. It inflates the score layout and asks the hosting PagesActivity for a score,
 * then plays a chain of animations on a star and a thumb before counting the number up from zero.
 * getScore runs once the view exists and again whenever the page becomes visible. Each later
 * animation step starts from an end listener or a handler.postDelayed call. Those steps re-check
 * activity or view before touching widgets, and onStop clears the shared handler so steps still
 * queued are dropped.
 */
package com.taltaza.io.views.fragments.pages

import android.animation.ValueAnimator
import android.os.Bundle
import android.os.Handler
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import androidx.dynamicanimation.animation.DynamicAnimation
import com.taltaza.io.R
import com.taltaza.io.data.UserPrefsInterface
import com.taltaza.io.getGraph
import com.taltaza.io.models.Chapter
import com.taltaza.io.models.Page
import com.taltaza.io.util.animate
import com.taltaza.io.views.activities.PagesActivity
import com.google.common.base.Strings
import kotlinx.android.synthetic.main.fragment_page_score.*

class ScorePageFragment : BasicPageFragment() {

    // Every delayed animation step posts through this one handler, so onStop can cancel all of
    // them with a single call.
    var handler: Handler = Handler()
    val PERCENTAGE_SYMBOL: String = "%"

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_page_score, container, false)
    }

    override fun setMenuVisibility(visible: Boolean) {
        // The view check skips calls that arrive before the view is built; onViewCreated calls
        // getScore itself once it is.
        if (visible && view != null) {
            getScore()
        }
        super.setMenuVisibility(visible)
    }

    override fun onStop() {
        super.onStop()
        // A null token removes every pending post, so queued steps stop, but animations already
        // running carry on.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a page, no score is requested and no text is set.
        val page = page ?: return

        getScore()

        page.title?.trim()?.let {
            scoreTitleDescription.setHtmlText(it)
        }
        // A null or empty description hides the view; LinkMovementMethod makes links in the HTML
        // text tappable.
        if (!Strings.isNullOrEmpty(page.description)) {
            page.description?.trim()?.let {
                scoreDescription?.setHtmlText(it)
            }
            scoreDescription?.movementMethod = LinkMovementMethod.getInstance()
        } else {
            scoreDescription?.visibility = View.GONE
        }
    }

    // The loading indicator stays visible until a score callback hides it. The points branch is
    // tried first, then the percentage branch, and otherwise plain calculateScore feeds both the
    // animation and the title. If activity is null in that last case, nothing is requested and the
    // spinner stays shown.
    private fun getScore() {
        val activity = activity as? PagesActivity
        loadingScore?.visibility = View.VISIBLE
        val userPrefs: Lazy<UserPrefsInterface?> = lazy { context?.getGraph()?.userPrefs }
        val scoringCriteria = page?.data?.scoringCriteria
        // A missing context or prefs object gives a null course, so both leaderboard branches fail
        // and the fallback runs.
        val course = userPrefs.value?.course
        when {
            // 1: score shown in points
            scoringCriteria == 1 && course?.showLeaderBoard == true -> {
                percentageSymbol.text = resources.getString(R.string.pts)
                // Here the counted number and the title come from two separate callbacks, so the
                // title tier is always chosen from calculateScore's result, not from the points
                // value.
                activity?.calculateScoreInValue { progress ->
                    loadingScore?.visibility = View.GONE
                    startAnimations(progress)
                }
                activity?.calculateScore { progress ->
                    setPageTitle(progress)
                }
                return
            }
            // 0: score shown as a percentage
            scoringCriteria == 0 && course?.showLeaderBoard == true -> {
                percentageSymbol.text = PERCENTAGE_SYMBOL
                activity?.calculateScoreInPercentage { progress ->
                    loadingScore?.visibility = View.GONE
                    startAnimations(progress)
                }
                activity?.calculateScore { progress ->
                    setPageTitle(progress)
                }
                return
            }
            activity != null -> {
                activity.calculateScore { progress ->
                    loadingScore?.visibility = View.GONE
                    startAnimations(progress)
                    setPageTitle(progress)
                }
            }
        }

    }

    private fun setPageTitle (score: Int) {
        // Ranges are inclusive: 40 gives the lowest tier, 41 the middle one and 61 the top one.
        // Anything outside 0..100, such as -1 or 120, falls back to the page's own title, which
        // may be null.
        val title = when (score) {
            in 0..40 -> {
                activity?.resources?.getString(R.string.title_0_40_score)
            }
            in 41..60 -> {
                activity?.resources?.getString(R.string.title_41_60_score)
            }
            in 61..100 -> {
                activity?.resources?.getString(R.string.title_60_100_score)
            }
            else -> {
                page?.title
            }
        }
        scoreTitle?.text = title
    }

    private fun startAnimations(score: Int) {
        startCountAnimation(score)
    }

    private fun startCountAnimation(scoreValue: Int) {
        // Resetting the star's scale, alpha and rotation makes a replay from setMenuVisibility
        // start from a hidden star rather than from the last frame.
        scoreStar.scaleX = 0f
        scoreStar.scaleY = 0f
        scoreStar.alpha = 1f
        scoreStar.rotation = 0f

        handler.postDelayed({

            activity?.applicationContext?.let { context ->

                animate(context, scoreStar, 1.0f, .5f, 400f, DynamicAnimation.SCALE_X).start()
                animate(context, scoreStar, 1.0f, .5f, 400f, DynamicAnimation.SCALE_Y).start()
                // The star grows to full size while turning 1080 degrees, which is three full
                // turns, and the next step starts only when this rotation ends.
                animate(context, scoreStar, 1080f, .5f, 400f, DynamicAnimation.ROTATION).apply {
                    addEndListener { _, _, _, _ ->
                        activity?.applicationContext?.let { context ->
                            animate(context, scoreStar, 1.2f, .75f, 400f, DynamicAnimation.SCALE_X).start()
                            // The star overshoots to 1.2 and then settles back to 1.0; the
                            // follow-on work hangs off the SCALE_Y end listener.
                            animate(context, scoreStar, 1.2f, .75f, 400f, DynamicAnimation.SCALE_Y).apply {
                                addEndListener { _, _, _, _ ->
                                    activity?.applicationContext?.let { context ->
                                        animate(context, scoreStar, 1.0f, .75f, 400f, DynamicAnimation.SCALE_X).start()
                                        animate(context, scoreStar, 1.0f, .75f, 400f, DynamicAnimation.SCALE_Y).start()

                                        handler.postDelayed({
                                            // After the 300 ms delay the fragment's view may
                                            // already be destroyed, so the step is dropped instead
                                            // of touching missing widgets.
                                            if (view == null) return@postDelayed
                                            // The thumb is shown only for scores above 40, the
                                            // same bound where the lowest title tier ends.
                                            scoreThumb?.visibility = if (scoreValue > 40) View.VISIBLE else View.GONE
                                            val scoreThumbTop = scoreThumb2.top.toFloat()
                                            val scoreLayoutTop = scoreConstraintLayout.top.toFloat()
                                            // The offset is measured between the two top positions
                                            // and applied negated. For example, a thumb top of 400
                                            // and a layout top of 100 give a TRANSLATION_Y target
                                            // of -300, moving the thumb up by that gap.
                                            val scoreThumbRelativeVerticalPosition = scoreThumbTop - scoreLayoutTop
                                            animate(context, scoreThumb2, -scoreThumbRelativeVerticalPosition, .5f, 1500f, DynamicAnimation.TRANSLATION_Y).apply {
                                                // The number count-up starts only after the thumb
                                                // finishes moving.
                                                addEndListener { _, _, _, _ ->

                                                    animateNumbers(scoreValue)

                                                    handler.postDelayed({
                                                        if (view == null) return@postDelayed
                                                        activity?.applicationContext?.let { context ->
                                                            scoreStarCopy.visibility = View.VISIBLE
                                                            animate(context, scoreStar, 5.0f, .75f, 400f, DynamicAnimation.SCALE_X).start()
                                                            animate(context, scoreStar, 5.0f, .75f, 400f, DynamicAnimation.SCALE_Y).start()
                                                            animate(context, scoreStar, 0.0f, .75f, 400f, DynamicAnimation.ALPHA).start()

                                                            animate(context, scoreStarCopy, 1.2f, .75f, 1000f, DynamicAnimation.SCALE_X).start()
                                                            // The copy overshoots to 1.2 over 1000 ms and then
                                                            // settles to 1.0 in 300 ms.
                                                            animate(context, scoreStarCopy, 1.2f, .75f, 1000f, DynamicAnimation.SCALE_Y).apply {
                                                                addEndListener { _, _, _, _ ->
                                                                    activity?.applicationContext?.let { context ->
                                                                        animate(context, scoreStarCopy, 1.0f, .75f, 300f, DynamicAnimation.SCALE_X).start()
                                                                        animate(context, scoreStarCopy, 1.0f, .75f, 300f, DynamicAnimation.SCALE_Y).start()
                                                                    }
                                                                }
                                                            }.start()
                                                        }
                                                    }, 1000)
                                                }
                                            }.start()

                                        }, 300)
                                    }
                                }
                            }.start()
                        }
                    }
                }.start()
            }
        }, 0)
    }

    private fun animateNumbers(scoreValue: Int) {
        // The number and its symbol become visible only here, after the thumb animation ends.
        percentageSymbol?.visibility = View.VISIBLE
        scorePercentage?.visibility = View.VISIBLE
        context?.let { context ->
            val typeface = ResourcesCompat.getFont(context, R.font.open_sans_extra_bold)
            // If the font cannot be loaded, the number keeps its current typeface.
            if (typeface != null) {
                scorePercentage?.typeface = typeface
            }
            // The count runs from 0 up to the score. A score of 0 simply shows 0, and for a score
            // of 75 the text passes through the integers up to 75 within
            // NUMBERS_ANIMATION_DURATION.
            val valueAnimator = ValueAnimator.ofInt(0, scoreValue)
            valueAnimator.duration = NUMBERS_ANIMATION_DURATION
            valueAnimator.addUpdateListener { animation ->
                scorePercentage?.text = animation.animatedValue.toString()
            }

            valueAnimator.start()
        }
    }

    companion object {
        /**
         * This is the count-up length in milliseconds.
         */
        private const val NUMBERS_ANIMATION_DURATION = 1000L
        private const val ARG_CHAPTER = "chapter"
        private const val ARG_PAGE = "page"
        private const val ARG_IS_LAST = "is_last"

        /**
         * Chapter and page are stored as Parcelables with the last-page flag in the arguments
         * bundle, which Android keeps when it recreates the fragment.
         */
        fun newInstance(chapter: Chapter, page: Page, isLast: Boolean): ScorePageFragment {
            val fragment = ScorePageFragment()
            val arguments = Bundle()
            arguments.putParcelable(ARG_CHAPTER, chapter)
            arguments.putParcelable(ARG_PAGE, page)
            arguments.putBoolean(ARG_IS_LAST, isLast)
            fragment.arguments = arguments
            return fragment
        }
    }
}
