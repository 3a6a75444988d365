/*
 * Shows a page of image answers as a grid of radio buttons or checkboxes, records which ones are
 * checked, and tints the page background with the course theme. newInstance packs the chapter,
 * page and last flag into the fragment arguments. onResume rebuilds the grid from the page's
 * answers and onPause empties it, so checked states are restored from page.answer rather than kept
 * in views. Each button's tag holds its answer id, which generateAnswerState uses to find the
 * buttons again.
 */
package com.taltaza.io.views.fragments.pages

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import com.taltaza.io.R
import com.taltaza.io.getGraph
import com.taltaza.io.data.UserPrefsInterface
import com.taltaza.io.extensions.loadImageWithAnswerThumbnail
import com.taltaza.io.extensions.dpiTopx
import com.taltaza.io.extensions.views
import com.taltaza.io.extensions.inflate
import com.taltaza.io.models.Chapter
import com.taltaza.io.models.getPrimaryColor
import com.taltaza.io.models.Page

import com.bumptech.glide.load.resource.bitmap.RoundedCorners

class MultiChoiceImageFragment : BasicPageFragment() {

    companion object {

        private const val ARG_CHAPTER = "chapter"
        private const val ARG_PAGE = "page"
        private const val ARG_IS_LAST = "is_last"

        /**
         * Both models must be Parcelable for putParcelable to accept them.
         */
        fun newInstance(chapter: Chapter, page: Page, isLast: Boolean): MultiChoiceImageFragment {
            val fragment = MultiChoiceImageFragment()
            val args = Bundle()
            args.putParcelable(ARG_CHAPTER, chapter)
            args.putParcelable(ARG_PAGE, page)
            args.putBoolean(ARG_IS_LAST, isLast)
            fragment.arguments = args
            return fragment
        }
    }

    // Each radio button sits in its own layout, so only one checked button is kept by hand.
    private fun unCheckAndCheck(button: View) {
        // Must run while the fragment has a view; a null lookup here fails the cast and throws.
        val radioGrid = view?.findViewById<GridLayout>(R.id.choicesGrid) as GridLayout
        val views = (0 until radioGrid.childCount).map {
            (view?.findViewById<GridLayout>(R.id.choicesGrid) as GridLayout).getChildAt(it)
        }.filter {
            // Only grid children with id radioImageLayout are searched; any other child is left
            // unchanged.
            it.id == R.id.radioImageLayout
        }
        views.forEach { radioLayout ->
            (radioLayout as ConstraintLayout).views.forEach { radio ->
                if (radio is RadioButton) {
                    radio.isChecked = false
                }
            }
        }
        (button as RadioButton).isChecked = true
    }

    /**
     * Resolved on first access and cached, so a null from a missing context stays null for the
     * fragment's life.
     */
    val userPrefs: UserPrefsInterface? by lazy {
        context?.getGraph()?.userPrefs
    }

    override fun generateAnswerState(): Map<String, String>? {
        val answers = this.page?.data?.multiChoiceImageAnswers
        if (!answers.isNullOrEmpty()) {
            val answersList = ArrayList<Long>()
            answers.forEach {
                // The tag is the Long id set in onResume, and findViewWithTag matches by equals.
                // If the view is gone, no button is found and the answer counts as unchecked.
                val checkView = view?.findViewWithTag<CompoundButton>(it.id)
                if (checkView?.isChecked == true) {
                    answersList.add(it.id)
                }
            }
            // Only the checked ids are stored, in the seventh slot, with every other field null.
            this.page?.answer = Page.PreviousAnswer(null, null, null, null, null, null, answersList, null, null)
            // Example: ids 4 and 7 with only 7 checked give answersList [7] and the map
            // {"4":"0","7":"1"}.
            return answers.map {
                val itViewCheck = view?.findViewWithTag<CompoundButton>(it.id)?.isChecked == true
                Pair(it.id.toString(), if (itViewCheck) "1" else "0")
            }.toMap()
        }
        return mapOf("" to "")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_page_multi_choice_image, container, false)
    }

    override fun onPause() {
        super.onPause()
        view?.findViewById<GridLayout>(R.id.choicesGrid)!!.removeAllViews()
    }

    override fun onResume() {
        super.onResume()
        val pageData = this.page?.data
        if (pageData != null) {
            // With no answer list, a toast is shown and the method returns before the grid is
            // touched.
            val answers = pageData.multiChoiceImageAnswers ?: run {
                activity?.let {
                    Toast.makeText(it, "No rankingAnswers set for this question", Toast.LENGTH_LONG).show()
                }
                return
            }
            view?.findViewById<GridLayout>(R.id.choicesGrid)!!.removeAllViews()
            answers.map { answer ->
                val layout = if (pageData.allowMultipleAnswers == true) {
                    view?.findViewById<ViewGroup>(R.id.choicesGrid)!!.inflate(R.layout.view_multi_checkbox_image)
                } else {
                    view?.findViewById<ViewGroup>(R.id.choicesGrid)!!.inflate(R.layout.view_multi_radio_image).also {
                        // The radios sit in separate layouts, so this listener is what keeps only
                        // one of them checked.
                        it.findViewById<View>(com.taltaza.io.roland.R.id.checkButtonView).setOnClickListener { button ->
                            unCheckAndCheck(button)
                        }
                    }
                }
                val checkButton = layout.findViewById<CompoundButton>(com.taltaza.io.roland.R.id.checkButtonView)
                // This value is replaced below by the check against multiChoiceImageAnswers.
                checkButton.isChecked = this.page?.answer?.multiChoiceAnswers?.contains(answer.id) ?: false
                checkButton.tag = answer.id

                // The image view is optional; its corners are rounded by 9 dp converted to pixels.
                layout.findViewById<ImageView>(R.id.checkImageView)?.also { imageView ->
                    imageView.loadImageWithAnswerThumbnail(answer.imageUrl, RoundedCorners(9.dpiTopx))
                }

                checkButton.isChecked = this.page?.answer?.multiChoiceImageAnswers?.contains(answer.id) ?: false

                layout
            }.forEach {
                // Layouts are added in the same order as the answers.
                view?.findViewById<GridLayout>(R.id.choicesGrid)!!.addView(it)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val course = userPrefs?.course
        // With no course theme, the background keeps its default color.
        val theme = course?.theme ?: return
        val rootLayout = getView()?.findViewById<RelativeLayout>(R.id.rootLayout) ?: return
        // Returns early if the context is gone.
        rootLayout.background?.setColorFilter(theme.getPrimaryColor(getContext() ?: return, R.color.primary),
                PorterDuff.Mode.OVERLAY)
        // 153 of 255 leaves the background at 60% opacity.
        getView()?.findViewById<RelativeLayout>(R.id.rootLayout)?.background?.alpha = 153
    }
}
