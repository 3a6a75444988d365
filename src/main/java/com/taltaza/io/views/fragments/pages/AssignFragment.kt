/*
 * Shows a page where each choice is a card on its own seekbar, and the user sorts each card to one
 * of two groups by dragging it to progress 0 (group A) or 100 (group B). loadAssignItems builds
 * one card per choice, tags it with the choice id and moves it to the edge stored in page.answer.
 * adjustElementsSize runs on each layout pass to size the card, its thumb and the seekbar padding.
 * generateArrayAnswerState reads the seekbars back by tag and rewrites page.answer. The base class
 * calls it when posting, and onSaveInstanceState calls it before parcelling the page.
 */
package com.taltaza.io.views.fragments.pages

import android.animation.ObjectAnimator
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout

import com.taltaza.io.R
import com.taltaza.io.getCourseTheme
import com.taltaza.io.getGraph
import com.taltaza.io.data.UserPrefsInterface
import com.taltaza.io.extensions.getDpiTopx
import com.taltaza.io.extensions.inflate
import com.taltaza.io.extensions.isPhoneRtl
import com.taltaza.io.models.Chapter
import com.taltaza.io.models.Page
import com.taltaza.io.models.getPrimaryColor
import com.taltaza.io.models.getPrimaryContrastColor
import com.taltaza.io.views.activities.PagesActivity
import com.taltaza.io.views.widgets.ThemingTextView
import com.taltaza.io.views.widgets.ThemingTextViewLight

/**
 * Builds on BasicPageFragment: super.onViewCreated renders the title, description and image, and
 * the base postPage picks up the group lists from the generateArrayAnswerState override below.
 */
class AssignFragment : BasicPageFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
            inflater.inflate(R.layout.fragment_page_assign, container, false)

    // keep page state across recreation
    override fun onSaveInstanceState(outState: Bundle) {
        // Without a view no card can be found by tag, so generateArrayAnswerState would replace
        // the stored answer with empty groups; the page is then saved as it was.
        if (view != null) {
            // The seekbars give only the groups, so the answer's update time is carried over.
            val updateTime = page?.answer?.updateTime
            // The call replaces page.answer with a new PreviousAnswer that holds only groupA and
            // groupB, so the time read on the line above is the only copy left.
            generateArrayAnswerState()
            page?.answer = page?.answer?.copy(updateTime = updateTime)
        }
        // These keys are the ones setValuesFromBundle reads, and onViewCreated passes this bundle
        // to it when the fragment is recreated.
        outState.putParcelable(ARG_PAGE, page)
        outState.putParcelable(ARG_CHAPTER, chapter)
        outState.putBoolean(ARG_IS_LAST, isLast)
    }


    /**
     * Resolved once from the context's graph on first access; onViewCreated uses it for the course
     * theme. A first access with no context keeps null for good.
     */
    val userPrefs: UserPrefsInterface? by lazy {
        this.context?.run {
            getGraph(this)?.userPrefs
        }
    }

    /**
     * Sizes one card after its text is laid out. The line count picks the small (72) or big (96)
     * height and the matching indent image, an ellipsized last line shows the expand button, and
     * the seekbar thumb is resized to the card so that dragging the thumb moves the card.
     */
    private fun adjustElementsSize(assignViewHolder: View, answer: String) {
        val cardTextView =  assignViewHolder.findViewById<ThemingTextViewLight>(R.id.cardText)

        // Before the text has a layout there is nothing to measure, so nothing changes; the global
        // layout listener calls this again on later passes.
        val lineCount = cardTextView?.layout?.lineCount ?: return

         // With zero lines isBig is false and neither indent image is touched.
         val isBig = if(lineCount > 0) {
            // Ellipsis on the last visible line means the text was cut off, so the full text must
            // be reachable through the dialog.
            val ellipsisCount = assignViewHolder.findViewById<ThemingTextViewLight>(R.id.cardText)?.layout?.getEllipsisCount(lineCount-1) ?: return
            if(ellipsisCount > 0) {
               assignViewHolder.findViewById<ImageView>(R.id.expandButton)?.visibility = View.VISIBLE
               // The dialog shows the full answer text passed in by the caller, not the truncated
               // text in the card.
               assignViewHolder.findViewById<ImageView>(R.id.expandButton)?.setOnClickListener {
                   activity?.let {
                       val builder = AlertDialog.Builder(it)

                       val cardTextViewLayout = activity?.layoutInflater?.inflate(R.layout.dialog_assign, null)
                       builder.setView(cardTextViewLayout)

                       cardTextViewLayout?.findViewById<TextView>(com.taltaza.io.roland.R.id.cardText)?.text = answer

                       val dialog = builder.create()

                       cardTextViewLayout?.findViewById<ImageView>(R.id.shrinkButton)?.setOnClickListener {
                           // Closing the dialog toggles the activity's immersion state first and
                           // then dismisses the dialog.
                           val pagesActivity: PagesActivity? = requireActivity() as PagesActivity

                           pagesActivity?.showHideImmersion()


                           dialog.dismiss()
                       }

                       dialog.show()

                   }
               }
            }

            // Example: three or more lines give the big card; one or two lines give the small one.
            lineCount > 2
        } else false

        // Only the big case resizes the CardView; the small case keeps the height from the layout.
        if (isBig) {
           assignViewHolder.findViewById<CardView>(R.id.cardView)?.apply {
                layoutParams = layoutParams.apply { height = getDpiTopx(BIG_CARD_HEIGHT) }
            }

            assignViewHolder.findViewById<ImageView>(R.id.indent_card_big)?.visibility =
                    View.VISIBLE
            assignViewHolder.findViewById<ImageView>(R.id.indent_card_small)?.visibility =
                    View.GONE
        } else if (lineCount > 0) {
           assignViewHolder.findViewById<ImageView>(R.id.indent_card_small)?.visibility =
                    View.VISIBLE
            assignViewHolder.findViewById<ImageView>(R.id.indent_card_big)?.visibility =
                    View.GONE
        }

        val cardView = assignViewHolder.findViewById<CardView>(R.id.cardView)

        // mutate() gives this seekbar its own thumb state, so resizing it does not resize the
        // thumbs of other cards. The thumb must be a GradientDrawable.
        val sbDrawable = assignViewHolder.findViewById<AppCompatSeekBar>(R.id.seekbar)?.thumb?.mutate() as GradientDrawable

        // The thumb takes the card's own size. Example: a 300 px wide big card gets a thumb of 300
        // px by getDpiTopx(96).
        sbDrawable.setSize(cardView.width, getDpiTopx(if (isBig) BIG_CARD_HEIGHT else SMALL_CARD_HEIGHT))
        assignViewHolder.findViewById<AppCompatSeekBar>(R.id.seekbar)?.thumb = sbDrawable
        // Half the card width is padded on each side, which matches the thumb's width to the ends
        // of the track.
        assignViewHolder.findViewById<AppCompatSeekBar>(R.id.seekbar)?.setPadding((cardView.width / 2), 0, (cardView.width / 2), 0)
    }

    /**
     * @param newProgresss either 0 or 100
     */
    fun animateCardDragging(seekBar: SeekBar, oldProgress: Int, newProgresss: Int ) {

        // Animates the seekbar's "progress" property over 200 ms. Each step fires
        // onProgressChanged, which moves the card along with the thumb.
        val animation = ObjectAnimator.ofInt(seekBar, "progress", oldProgress, newProgresss)
            animation.duration = 200
            animation.interpolator = AccelerateDecelerateInterpolator()
            animation.start()
    }

    /**
     * Rebuilds the card list from assignToGroupAnswers. The old views are cleared first, so
     * calling it again does not duplicate cards. If the page has no choices, nothing is built.
     */
    private fun loadAssignItems() {
        val answers = page?.data?.assignToGroupAnswers ?: return
        val groupAAnswers: List<Long>?  = page?.answer?.groupA
        val groupBAnswers: List<Long>?  = page?.answer?.groupB

        val courseTheme = context?.getCourseTheme()
        val assignTiles = view?.findViewById<LinearLayout>(R.id.choicesAssignListViewLayout)

        // With a theme but no context, this return leaves loadAssignItems before any card is
        // built.
        val contrastColour = courseTheme?.let { it.getPrimaryContrastColor(context ?: return, R.color.primary) }
        // remove all previous views on back
        assignTiles?.removeAllViews()

        // map is used only for its side effects; each (id, choice) pair gives one card, in list
        // order.
        answers.map { (id, choice) ->
            val isLeft = groupAAnswers?.contains(id) ?: false
            // A choice found in neither stored group stays wherever the seekbar layout starts it.
            val isRight = groupBAnswers?.contains(id) ?: false

            view?.findViewById<LinearLayout>(R.id.choicesAssignListViewLayout)?.inflate(R.layout.view_assign)
                    ?.apply {
                        // generateArrayAnswerState later finds this card through
                        // findViewWithTag(id), so the tag must stay the choice id.
                        tag = id

                        findViewById<ThemingTextViewLight?>(R.id.cardText)?.text = choice
                        if (contrastColour != null) {
                            // Left arrow
                            findViewById<ImageView>(R.id.left_arrow)?.setColorFilter(contrastColour)
                            // Both arrows are tinted with the course contrast colour and dimmed to
                            // 30% opacity, but only when a theme is available.
                            findViewById<ImageView>(R.id.left_arrow)?.alpha = 0.3f
                            // Right arrow
                            findViewById<ImageView>(R.id.right_arrow)?.setColorFilter(contrastColour)
                            findViewById<ImageView>(R.id.right_arrow)?.alpha = 0.3f
                        }

                            // In right-to-left layouts only the left arrow is flipped, through
                            // rotationY.
                            if (this@AssignFragment.isPhoneRtl()) {
                                findViewById<ImageView>(R.id.left_arrow)?.let {
                                    mirrorDrawable(it)
                                }

                            }

                        //calculate real height and set proper seekbar thumb
                            viewTreeObserver.addOnGlobalLayoutListener{
                                // The listener is never removed, so the sizing runs again on every
                                // layout pass of this card.
                                adjustElementsSize(this, choice ?: "")

                                // Keep the parent from intercepting touches on the card
                                findViewById<CardView>(R.id.cardView)?.setOnTouchListener { view, motionEvent ->
                                    view.parent.requestDisallowInterceptTouchEvent(true)
                                    // Returning false leaves the event unconsumed, so normal touch
                                    // handling continues after the parent is told not to
                                    // intercept.
                                    false
                                }
                            }

                            findViewById<AppCompatSeekBar>(R.id.seekbar)?.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
                                // oldestProgress keeps the progress at touch start, and counter
                                // counts progress changes during the gesture; the tap rule below
                                // needs both.
                                var oldestProgress: Int? = 0
                                var counter: Int = 0

                                override fun onProgressChanged(seekBar: SeekBar?, position: Int, fromUser: Boolean) {
                                    val thumb = seekBar?.let {
                                        it.thumb.bounds }
                                    if (thumb != null) {
                                        // The card's x follows the thumb's left edge, so the card
                                        // moves with every progress change, including those from
                                        // the animator.
                                        findViewById<CardView?>(R.id.cardView)?.x = thumb.left.toFloat()
                                    }
                                    // Counts every change, including ones set by an animation;
                                    // onStartTrackingTouch resets it.
                                    counter += 1
                                }

                                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                                    // backup pos
                                    oldestProgress = seekBar?.progress
                                    // Each new touch starts counting from zero.
                                    counter = 0
                                }

                                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                                    val oldProgress = oldestProgress
                                    seekBar?.apply{
                                    val newProgress = this.progress
                                        when {
                                            // Single user interaction take the card from one edge to another
                                            newProgress == 100 && (oldProgress == 0 || oldProgress == 50) && counter == 1 -> {
                                                animateCardDragging(seekBar, oldProgress!!, 100)
                                            }
                                            newProgress == 0 && (oldProgress == 100 || oldProgress == 50) && counter == 1 -> {
                                                animateCardDragging(seekBar, oldProgress!!, 0)
                                            }

                                            // Normal interaction take to the closest edge
                                            newProgress >= 50 -> {
                                                // Example: a card released at 63 animates 63→100 and
                                                // one released at 40 animates 40→0; exactly 50 goes
                                                // to group B.
                                                animateCardDragging(seekBar, newProgress, 100)
                                            }
                                            else -> {
                                                animateCardDragging(seekBar, newProgress, 0)
                                            }
                                        }
                                    }
                                }
                            })

                        // set an initial position of seekbar
                        when {
                            // Stored answers are restored by animating from 50 to the edge. If an
                            // id is in both groups, isLeft is checked first and wins.
                            isLeft -> {
                                findViewById<AppCompatSeekBar>(R.id.seekbar)?.let{ animateCardDragging(it, 50 , 0)}
                            }

                            isRight -> {
                               findViewById<AppCompatSeekBar>(R.id.seekbar)?.let{animateCardDragging(it, 50, 100)}
                            }
                        }

                        // Without the list layout the card is never added, and the later lookup by
                        // tag will not find it.
                        val choicesLayout = view?.findViewById(R.id.choicesAssignListViewLayout) as? LinearLayout ?: return@apply
                        choicesLayout.addView(this)
                    }
        }

    }

    // collect the group each card was dragged to
    override fun generateArrayAnswerState(): Map<String, List<String>>? {
        // Reads each card's seekbar, in assignToGroupAnswers order, and returns the ids as strings
        // under "group_a" and "group_b". As a side effect it replaces page.answer with the same
        // ids as numbers; any other field of the old answer, such as updateTime, is dropped.
        val answers = page?.data?.assignToGroupAnswers
        // With no choices, a one-entry map with an empty list is returned and page.answer is left
        // unchanged.
        if (answers.isNullOrEmpty()) return mapOf( "" to emptyList())

        val groupALabel = "group_a"
        val groupBLabel = "group_b"
        val groupA = mutableListOf<String>()
        val groupB = mutableListOf<String>()
        // just numbers ( id's on a choices)
        val groupAChoice = mutableListOf<Long>()
        val groupBChoice = mutableListOf<Long>()

        val assignAnswerToGroupAnswer = hashMapOf<String, List<String>>()

        // Get answers from seekbars in the same order as they were added
        answers.forEach{ (id) ->
            val assignSeekbarProgress = (view?.findViewWithTag<ConstraintLayout?>(id))
                    ?.findViewById<AppCompatSeekBar>(R.id.seekbar)?.progress

            // Only the exact ends count. A card mid-animation (say at 37), or one not found so its
            // progress is null, is left out. Example: ids 7, 9 and 12 at 0, 100 and 50 give
            // group_a ["7"] and group_b ["9"].
            when (assignSeekbarProgress) {
                0 -> {
                    groupA.add(id.toString())
                    groupAChoice.add(id)
                }
                100 -> {
                    groupB.add(id.toString())
                    groupBChoice.add(id)
                }
            }
        }

        // The returned map and the PreviousAnswer stored next hold the same ids, as strings here
        // and as Long values in page.answer.
        assignAnswerToGroupAnswer[groupALabel] = groupA
        assignAnswerToGroupAnswer[groupBLabel] = groupB

        // Store in state
        page?.answer = Page.PreviousAnswer( groupA = groupAChoice, groupB = groupBChoice)
        return assignAnswerToGroupAnswer
    }

    /**
     * A rotation of 180 degrees around the vertical axis mirrors the image horizontally.
     */
    fun mirrorDrawable (imageView: ImageView?) {
        imageView?.rotationY = 180.0f
    }

    /**
     * super.onViewCreated uses the page set in onCreate. The values are then read again so that
     * saved state takes precedence before the labels and cards are built.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A saved bundle is used when one exists; otherwise the fragment arguments are read.
        setValuesFromBundle(savedInstanceState ?: arguments)

        // apply course color
        val theme = userPrefs?.course?.theme

        view?.findViewById<ThemingTextView?>(R.id.groupALabel)?.text = page?.data?.groupA
        view?.findViewById<ThemingTextView?>(R.id.groupBLabel)?.text = page?.data?.groupB

       if (theme != null) {
       // The course primary colour is laid over the root background. With no context, this return
       // ends onViewCreated before the cards are loaded.
       view?.findViewById<RelativeLayout?>(R.id.rootLayout)?.background?.setColorFilter(theme.getPrimaryColor(context ?: return, R.color.primary),
               PorterDuff.Mode.OVERLAY)

       // 153 out of 255 leaves the themed background at 60% opacity.
       view?.findViewById<RelativeLayout?>(R.id.rootLayout)?.background?.alpha = 153
       }

        // The cards are built after the page values are set, so their restored positions come from
        // the current page.answer.
        loadAssignItems()

        // Empties the explanations list inherited from BasicPageFragment.
        explanations.clear()
    }

    /**
     * Reads the same three keys as the base version; a null bundle leaves page and chapter null
     * and isLast false.
     */
    override fun setValuesFromBundle(bundle: Bundle?) {
        page = bundle?.getParcelable(ARG_PAGE)
        chapter = bundle?.getParcelable(ARG_CHAPTER)
        isLast  = bundle?.getBoolean(ARG_IS_LAST) ?: false
    }


    companion object {

        private val ARG_PAGE = "page"
        private val ARG_CHAPTER = "chapter"
        private val ARG_IS_LAST = "is_last"

        /**
         * Card heights, converted through getDpiTopx: BIG_CARD_HEIGHT for text longer than two
         * lines, SMALL_CARD_HEIGHT otherwise.
         */
        private const val BIG_CARD_HEIGHT = 96
        private const val SMALL_CARD_HEIGHT = 72

        /**
         * The values go into the arguments, which setValuesFromBundle reads in onCreate and again
         * in onViewCreated.
         */
        fun newInstance(chapter: Chapter, page: Page, isLast: Boolean) = AssignFragment().apply {
            val bundle = Bundle()
            bundle.putParcelable(ARG_CHAPTER, chapter)
            bundle.putParcelable(ARG_PAGE, page)
            bundle.putBoolean(ARG_IS_LAST, isLast)

            this.arguments = bundle
        }

    }
}
