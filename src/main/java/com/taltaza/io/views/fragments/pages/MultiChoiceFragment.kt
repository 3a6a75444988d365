/*
 * Shows a page's multiple-choice answers as a list of checkbox or radio rows and reports which
 * ones the user ticked. newInstance puts the chapter, page and last-page flag into the fragment
 * arguments. onResume rebuilds the rows from page data, restoring checks from the stored answer
 * and tagging each button with its answer id, and onPause clears them. generateAnswerState finds
 * the buttons by those tags to save the checked ids on the page and return a per-id "1"/"0" map,
 * while onViewCreated tints the root background from the course theme.
 */
package com.taltaza.io.views.fragments.pages

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import com.taltaza.io.R
import com.taltaza.io.getGraph
import com.taltaza.io.data.UserPrefsInterface
import com.taltaza.io.extensions.inflate
import com.taltaza.io.models.Chapter
import com.taltaza.io.models.Page
import com.taltaza.io.models.getPrimaryColor
import com.taltaza.io.views.widgets.ThemingRadioButton
import com.taltaza.io.roland.R as RolandR

class MultiChoiceFragment : BasicPageFragment() {
    companion object {
        private const val ARG_CHAPTER = "chapter"
        private const val ARG_PAGE = "page"
        private const val ARG_IS_LAST = "is_last"

        fun newInstance(
            chapter: Chapter, page: Page, isLast: Boolean
        ): MultiChoiceFragment {
            val ans = MultiChoiceFragment()

            val args = Bundle()

            args.putParcelable(ARG_CHAPTER, chapter)
            args.putParcelable(ARG_PAGE, page)
            args.putBoolean(ARG_IS_LAST, isLast)

            ans.arguments = args

            return ans
        }
    }

    /**
     * Resolved once, on first access; if there is no context then, the null result is cached too.
     */
    val userPrefs: UserPrefsInterface? by lazy {
        context?.getGraph()?.userPrefs
    }

    /**
     * Example: choices with ids 3 and 5, only 5 checked, store multiChoiceAnswers [5] and return
     * {"3" to "0", "5" to "1"}. Lookups depend on the tags set in onResume, so with no rows
     * attached every id reads as unchecked.
     */
    override fun generateAnswerState(): Map<String, String>? {
        val choices = page?.data?.multiChoiceAnswers

        if (choices != null && choices.isNotEmpty()) {
            page?.answer = Page.PreviousAnswer(
                multiChoiceAnswers = choices.mapNotNull {
                    if (view?.findViewWithTag<CompoundButton>(it.id)?.isChecked == true) it.id else null
                }
            )

            return choices.associate { it.id.toString() to if (view?.findViewWithTag<CompoundButton>(it.id)?.isChecked == true) "1" else "0" }
        } else {
            return mapOf("" to "")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_page_multi_choice, container, false)
    }

    override fun onPause() {
        super.onPause()

        // Rows are dropped on pause; onResume rebuilds them from page.answer rather than keeping
        // the old views.
        view?.findViewById<LinearLayout>(R.id.choicesListView)!!.removeAllViews()
    }

    override fun onResume() {
        super.onResume()

        val data = page?.data ?: return

        val choices = data.multiChoiceAnswers ?: return
        val allowMultipleAnswers = data.allowMultipleAnswers ?: false
        // Clearing first keeps repeated resumes from stacking duplicate rows.
        view?.findViewById<LinearLayout>(R.id.choicesListView)!!.removeAllViews()

        choices.map { (id, text) ->
            val checkView: View
            val main: CompoundButton
            if (allowMultipleAnswers) {
                checkView = view?.findViewById<ViewGroup>(R.id.choicesListView)!!.inflate(
                    R.layout.view_multi_checkbox
                )

                main = checkView.findViewById<CompoundButton>(RolandR.id.checkButtonView)!!
            } else {
                checkView = view?.findViewById<ViewGroup>(R.id.choicesListView)!!.inflate(
                    R.layout.view_multi_radio
                )

                // Rows are separate inflated layouts inside a plain LinearLayout, not a
                // RadioGroup, so exclusivity is done by hand here; checkbox rows get no listener
                // and toggle independently.
                main = checkView.findViewById<CompoundButton>(RolandR.id.checkButtonView)!!.apply {
                    // Single choice: uncheck every other radio button before checking this one
                    setOnClickListener {
                        (0..(view?.findViewById<LinearLayout>(R.id.choicesListView)!!.childCount - 1)).forEach {
                            (view?.findViewById<LinearLayout>(R.id.choicesListView)!!.getChildAt(it)
                                .findViewById<ThemingRadioButton>(RolandR.id.checkButtonView) as? RadioButton)?.apply {
                                isChecked = false
                            }
                        }

                        (it as RadioButton).isChecked = true
                    }
                }
            }

            main.apply {
                this.text = text
                // A page with no previous answer leaves every button unchecked.
                this.isChecked = page?.answer?.multiChoiceAnswers?.contains(id) ?: false
                // This tag is the key generateAnswerState uses to find the button again.
                this.tag = id
            }

            checkView
        }.forEach {
            view?.findViewById<LinearLayout>(R.id.choicesListView)!!.addView(it)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without prefs or a course theme the background keeps its default look.
        val theme = userPrefs?.course?.theme ?: return

        this.view?.findViewById<RelativeLayout>(R.id.rootLayout)?.background?.setColorFilter(
            theme.getPrimaryColor(context ?: return, R.color.primary),
            PorterDuff.Mode.OVERLAY
        )

        // 153 out of 255 leaves the background about 60% opaque.
        this.view?.findViewById<RelativeLayout>(R.id.rootLayout)?.background?.alpha = 153
    }
}
