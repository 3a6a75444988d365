/*
 * Shows a page of Likert questions, each as a five-step seek bar with an optional not-applicable
 * checkbox, and turns the user's choices into stored and backend answers. The page, chapter and
 * last-page flag come from the arguments or saved state in onViewCreated, and loadLikertItems
 * rebuilds the rows on every onResume from the page's stored long scores. generateAnswerState
 * reads the rows back through getReturnAnswers. It stores long percentages in page.answer and
 * returns string scores for the backend. Row tags carry each question key between loading and
 * reading, and right-to-left layouts mirror the seek bar positions in both directions.
 */
package com.taltaza.io.views.fragments.pages

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat

import com.taltaza.io.R
import com.taltaza.io.getGraph
import com.taltaza.io.data.UserPrefsInterface
import com.taltaza.io.extensions.getViews
import com.taltaza.io.extensions.inflate
import com.taltaza.io.extensions.isPhoneRtl
import com.taltaza.io.models.Chapter
import com.taltaza.io.models.Page
import com.taltaza.io.models.getPrimaryColor
import com.taltaza.io.views.widgets.LikertSeekBar
import com.taltaza.io.views.widgets.ThemingTextView

class LikertFragment : BasicPageFragment() {
    /**
     * Lazy caches the first result, so a null read before the fragment has a context stays null
     * for the fragment's lifetime.
     */
    val userPrefs: UserPrefsInterface? by lazy {
        context?.let { getGraph(it)?.userPrefs }
    }


    /**
     * Returns map of answers with score for each question.
     *
     * Scores for the backend:
     * "-1": Not Applicable
     * "20"-"100": seek bar positions 0-4 as percentage
     * "0": no answer selected
     * "": no score available
     *
     * @param forBackend Whether the scores are formatted as strings for the backend
     * @param T Type of the values, long or string
     * @return Map of all answers
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> getReturnAnswers(
        forBackend: Boolean,
    ): MutableMap<String, T> {

        // Each child row of the container was tagged with its question key in loadLikertItems, and
        // that tag becomes the map key.
        val answers = getViews(requireView().findViewById(R.id.choicesLikertListViewLayout))

            .mapNotNull { view ->
                val tag = view.tag.toString()
                val seekBar = view.findViewById<LikertSeekBar>(R.id.seekBar)
                val checkboxShowNot_applicable_option =
                    view.findViewById<CheckBox>(R.id.checkboxShowNot_applicable_option)

                //progress 0-4
                val x = if (isPhoneRtl(this)) {
                    // The bar runs reversed in right-to-left layouts, so positions 0..4 are
                    // mirrored back (1 becomes 3). The negative markers -2 and -1 pass through
                    // unchanged.
                    seekBar.score?.let {
                        if (it in 0..4) 5 - it - 1 else it
                    }
                } else {
                    seekBar.score
                }


                // A null score gives an empty string in either mode. Otherwise backend mode keeps
                // the markers apart, while stored mode sends every value through the long formula,
                // so -1 becomes 0 and -2 becomes -20.
                val answer = when {
                    x == null -> {
                        ""
                    }
                    forBackend -> {
                        when {
                            x == -2 -> {
                                // Keine neue Antwort ausgewählt
                                "0"
                            }
                            x == -1 -> {
                                // User has selected "nicht zutreffend"
                                "-1"
                            }
                            // For example, position 2 gives (2 + 1) / 5 * 100 = "60".
                            x in 0..4 -> {
                                x.transformLikertScore()
                            }
                            else -> {
                                "0"
                            }
                        }
                    }
                    else -> {
                        x.transformLikertScoreLong()
                    }
                }



                // The cast is unchecked, so T must match the mode: String for backend, Long
                // otherwise.
                tag to answer as T
            }

        return answers.toMap(mutableMapOf())
    }

    /**
     * Load likert items and set to layout
     */
    private fun loadLikertItems() {
        // Does nothing when the page has no Likert question data.
        page?.data?.likertAnswers?.let { answerMap ->
            //answer of user
            val answers: MutableMap<String, Long>? = page?.answer?.likertAnswers
            //clear previous layout (just in case)
            requireView().findViewById<LinearLayout>(R.id.choicesLikertListViewLayout).removeAllViews()

            answerMap.forEach { answer ->
                //For seekBar: -2 no answer, -1 not applicable, 0-4 positions
                val title = answer.title

                // Converts a stored percentage back to -2 (no answer), -1 (not applicable) or
                // 0..4. For example, 60 gives round(0.6 * 5) - 1 = 2, and 0 gives -1. The stored
                // -20 for no answer gives round(-1.0) - 1 = -2, so all three kinds of stored value
                // survive a save and reload.
                val x = if (answers != null && answers.containsKey(answer.key.toString())) {
                    //answer found for question, validate data

                    val percent = answers[answer.key.toString()]!!

                    val progress: Double = percent / 100.0
                    val likertScore = Math.round(progress * 5).toInt()
                    // 0 (not applicable) to 5
                    likertScore - 1 //-1 to 4
                } else {
                    // Keine neue Antwort ausgewählt
                    -2
                }


                val likertContainer =
                    requireView().findViewById<LinearLayout>(R.id.choicesLikertListViewLayout)
                // The tag set here is what getReturnAnswers later reads as the answer key.
                val likertView = likertContainer.inflate(R.layout.view_multi_likert).apply {
                    tag = answer.key
                    findViewById<ThemingTextView>(R.id.likert_title).text = title
                }

                val seekBar = likertView.findViewById<LikertSeekBar>(R.id.seekBar)
                val checkboxShowNot_applicable_option =
                    likertView.findViewById<CheckBox>(R.id.checkboxShowNot_applicable_option)
                // Without a context this return leaves loadLikertItems itself, not just this row,
                // so later questions are not added.
                context?.let {
                    seekBar.thumb =
                        ContextCompat.getDrawable(it, R.drawable.ic_likert_thumb)
                } ?: return
                seekBar.tickMarkCount = 5
                seekBar.progressDrawable = ColorDrawable(Color.TRANSPARENT)
                // Touching the bar clears the not-applicable state, so a slider answer and a
                // not-applicable answer never stay set together.
                seekBar.setOnTouchListener { _, _ ->
                    checkboxShowNot_applicable_option.isChecked = false
                    seekBar.setNotApplicablyOption(false)
                    // Returning false lets the seek bar handle the touch itself
                    false
                }

                // Either way the bar's progress helpers are reset to -1. Only checking the box
                // hides the thumb and sets the not-applicable flag.
                checkboxShowNot_applicable_option.setOnCheckedChangeListener { buttonView, isChecked ->
                    if (isChecked) {
                        seekBar.makeThumbInVisible();
                        seekBar.setOldestProgress(-1);
                        seekBar.setCounterOnProgress(-1)
                        seekBar.setNotApplicablyOption(true)
                    } else {
                        seekBar.setOldestProgress(-1)
                        seekBar.setCounterOnProgress(-1)
                        seekBar.setNotApplicablyOption(false)
                    }
                }
                // Positions are mirrored for right-to-left layouts, the same way getReturnAnswers
                // mirrors them back. Rows with no answer or a not-applicable answer show no thumb.
                if (x != -2 && x != -1) {//Display the likert scale only if an answer exists and the user has not selected the nicht zutreffend option
                    if (isPhoneRtl(this)) {
                        seekBar.setPosition(5 - x - 1)
                    } else {
                        seekBar.setPosition(x)
                    }
                } else {
                    seekBar.makeThumbInVisible()
                }
                // When the checkbox is hidden, a stored not-applicable answer only shows up as a
                // hidden thumb.
                if (answer.showNotApplicable) {
                    checkboxShowNot_applicable_option.visibility = View.VISIBLE

                    if (x == -1) {//user selected not applicable for this choice
                        checkboxShowNot_applicable_option.isChecked = true
                        seekBar.makeThumbInVisible()
                    } else
                        checkboxShowNot_applicable_option.isChecked = false
                } else {
                    checkboxShowNot_applicable_option.visibility = View.GONE
                }

                seekBar.invalidate()
                // Looks the container up again instead of reusing likertContainer, which is the
                // same view.
                requireView().findViewById<LinearLayout>(R.id.choicesLikertListViewLayout)
                    .addView(likertView)
            }
        }
    }

    /**
     * Maps positions 0..4 to 20, 40, 60, 80, 100 as backend strings.
     */
    private fun Int.transformLikertScore(): String =
        Math.round(((this + 1) / 5.toDouble()) * 100).toInt().toString()

    /**
     * Same formula as the string version, but it keeps the long for the stored answer. It is also
     * applied to -1 and -2, giving 0 and -20.
     */
    private fun Int.transformLikertScoreLong(): Long =
        Math.round(((this + 1) / 5.toDouble()) * 100)

    /**
     * Saves the long map into page.answer first, so a later reload or saved state sees the current
     * choices, and then returns the string map for the backend.
     */
    override fun generateAnswerState(): Map<String, String> =
        Page.PreviousAnswer(
            likertAnswers =
            getReturnAnswers(
                false
            )
        ).let {
            page?.answer = it
            getReturnAnswers(true)
        }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? = inflater
        .inflate(
            R.layout.fragment_page_likert,
            container, false
        )

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so rows always reflect the latest page.answer. The removeAllViews
        // call inside prevents duplicate rows.
        loadLikertItems()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saves the page including any answer written by generateAnswerState, so a recreated
        // fragment restores the user's choices.
        outState.putParcelable(ARG_PAGE, page)
        outState.putParcelable(ARG_CHAPTER, chapter)
        outState.putBoolean(ARG_IS_LAST, isLast)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Saved state takes priority over the original arguments, so restored answers win after
        // recreation.
        setValuesFromBundle(savedInstanceState ?: arguments);
        // Without a course theme or a context, the root background keeps its default look.
        val theme = userPrefs?.course?.theme ?: return

        requireView().findViewById<RelativeLayout>(R.id.rootLayout)?.background?.setColorFilter( theme.getPrimaryColor(context?:return,R.color.primary), PorterDuff.Mode.OVERLAY);
        // Alpha 153 of 255 leaves the background at about sixty percent opacity.
        requireView().findViewById<RelativeLayout>(R.id.rootLayout)?.background?.setAlpha(153);
    }

    override fun setValuesFromBundle(bundle: Bundle?) {
        page = bundle?.getParcelable(ARG_PAGE)
        chapter = bundle?.getParcelable(ARG_CHAPTER)
        // A missing bundle or flag means the page is not treated as the last one.
        isLast = bundle?.getBoolean(ARG_IS_LAST) ?: false;
    }

    companion object {
        private const val ARG_PAGE = "page"
        private const val ARG_IS_LAST = "is_last"
        private const val ARG_CHAPTER = "chapter"

        /**
         * Packs the chapter, page and last-page flag as arguments, which onViewCreated reads back
         * through setValuesFromBundle.
         */
        fun newInstance(chapter: Chapter, page: Page, isLast: Boolean): LikertFragment {
            val fragment = LikertFragment()
            val args = Bundle()
            args.putParcelable(ARG_CHAPTER, chapter);
            args.putParcelable(ARG_PAGE, page)
            args.putBoolean(ARG_IS_LAST, isLast);
            fragment.arguments = args
            return fragment
        }
    }

}
