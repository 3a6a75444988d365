/*
 * Runs a drag-and-drop ordering page for the Ranking, OrderImage and OrderVideo page types: the
 * user moves cards from a shuffled stack into answer slots. initViews builds the slots and cards
 * from the page data. It first rebuilds any placement saved in page.answer, then shuffles the
 * remaining cards onto the stack. getListeners must run before any card or slot is built, because
 * both builders attach its listeners. dragListener moves a card between a slot and the stack and
 * records which slot holds it in the slot's tag, "insert<cardId>". generateAnswerState reads those
 * tags back into a map from card to slot.
 */
package com.taltaza.io.views.fragments.pages

import android.content.ClipData
import android.content.ClipDescription
import android.content.Context
import android.graphics.PointF
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.DragEvent
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProviders

import com.taltaza.io.R
import com.taltaza.io.extensions.afterMeasured
import com.taltaza.io.extensions.align
import com.taltaza.io.extensions.getDpiTopx
import com.taltaza.io.extensions.pushedIn
import com.taltaza.io.extensions.pushedOut
import com.taltaza.io.extensions.setMargins
import com.taltaza.io.extensions.snack
import com.taltaza.io.extensions.views
import com.taltaza.io.extensions.visible
import com.taltaza.io.graph
import com.taltaza.io.models.Chapter
import com.taltaza.io.models.Page
import com.taltaza.io.models.getPrimaryColor
import com.taltaza.io.util.startDragAndDropCompat
import com.taltaza.io.viewmodel.RankingViewModel
import com.taltaza.io.views.widgets.InsertType
import com.taltaza.io.views.widgets.RankingItem
import com.taltaza.io.views.widgets.RankingItemInsert
import com.taltaza.io.views.widgets.ThemingTextView
import com.google.android.material.snackbar.Snackbar

import java.util.Collections
import java.util.Random

import kotlin.ranges.ClosedRange

class RankingFragment : BasicPageFragment() {

    /**
     * Largest random offset in pixels, in either direction, given to a card lying on the stack so
     * the pile looks loose.
     */
    val randomXY: Int = getDpiTopx(6)
    /**
     * Tag that marks the stack container; dragListener checks it to tell a drop onto the stack
     * from a drop onto a slot.
     */
    private val STACKTAG = "insertstack"
    /**
     * Last touch position, written by both touch listeners and used as the drag shadow's anchor
     * when a drag starts.
     */
    var lastTouchPoint = PointF(0f, 0f)
    /**
     * The listeners are lateinit and are only assigned in getListeners, so reading one before
     * initViews calls getListeners throws.
     */
    lateinit var touchListener: View.OnTouchListener
    lateinit var dragListener: View.OnDragListener
    lateinit var clickListener: View.OnClickListener
    /**
     * Stack width used on image and video pages; a card dropped back onto the stack there is sized
     * to this minus 32dp.
     */
    var stackWidht = getDpiTopx(316)
    lateinit var longClickListener: View.OnLongClickListener
    lateinit var insertsTouchListener: View.OnTouchListener


    /**
     * Holds the id-sorted answer lists; initViews later looks up slot positions by index in these
     * lists.
     */
    val viewModel by lazy {
        ViewModelProviders
                .of(this)
                .get(RankingViewModel::class.java)
    }

    /**
     * Null while the fragment has no context, which makes onViewCreated return early.
     */
    val userPrefs by lazy {
        context?.graph?.userPrefs
    }

    /**
     * Fills only the last constructor argument with the card-to-slot map; every other field of the
     * answer is left null.
     */
    private fun fillPreviousAnswer(answers: Map<String, Long>): Page.PreviousAnswer {
        return Page.PreviousAnswer(
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                answers)
    }

    /**
     * Builds two maps over the ranking items. The returned map has string values, and a card that
     * sits in no slot maps to the text "null". The second map uses 0 for such a card and is stored
     * as the page's answer. Example: card 7 in slot 3 and card 8 unplaced give
     * {"7"="3","8"="null"} and {"7"=3,"8"=0}. A null or empty list returns an empty map and leaves
     * page.answer unchanged.
     */
    private fun getRankingAnswerState(): Map<String, String> {
        // Occupancy is found by searching the slot list for the tag "insert<id>", which
        // dragListener and initViews write onto a slot once a card lands in it.
        return page?.data?.rankingAnswers?.takeIf { it.isNotEmpty() }?.let { rankingAnswers ->
            val userAnswer = rankingAnswers.map { rankingItem ->
                return@map Pair(rankingItem.id.toString(),
                        (view?.findViewById<LinearLayout>(R.id.linearLayout)?.findViewWithTag<RankingItemInsert>("insert${rankingItem.id}")?.id).toString())
            }.toMap()

            // The same lookup is repeated for the stored form, where a missing slot becomes 0L;
            // initViews treats 0 as "not placed".
            val prevUserAnswer = rankingAnswers.map { rankingItem ->
                val answer = view?.findViewById<LinearLayout>(R.id.linearLayout)?.findViewWithTag<RankingItemInsert>("insert${rankingItem.id}")?.id
                return@map Pair(rankingItem.id.toString(), answer ?: 0L)
            }.toMap()

            // Overwrites the page's answer on every call, so generating the answer state also
            // saves the layout that initViews restores.
            page?.answer = fillPreviousAnswer(prevUserAnswer)
            return@let userAnswer
        } ?: emptyMap()

    }

    /**
     * Same steps as getRankingAnswerState, applied to the page's orderImageAnswers.
     */
    private fun getOrderImageState(): Map<String, String> {
        return page?.data?.orderImageAnswers?.takeIf { it.isNotEmpty() }?.let { orderImageAnswers ->
            val userAnswer = orderImageAnswers.map { orderImageItem ->
                return@map Pair(orderImageItem.id.toString(),
                        (view?.findViewById<LinearLayout>(R.id.linearLayout)?.findViewWithTag<RankingItemInsert>("insert${orderImageItem.id}")?.id).toString())
            }.toMap()

            val prevUserAnswer = orderImageAnswers.map { orderImageItem ->
                val answer = view?.findViewById<LinearLayout>(R.id.linearLayout)?.findViewWithTag<RankingItemInsert>("insert${orderImageItem.id}")?.id
                return@map Pair(orderImageItem.id.toString(), answer ?: 0L)
            }.toMap()

            page?.answer = fillPreviousAnswer(prevUserAnswer)

            return@let userAnswer
        } ?: emptyMap()
    }

    /**
     * Same steps as getRankingAnswerState, applied to the page's orderVideoAnswers.
     */
    private fun getOrderVideoState(): Map<String, String> {
        return page?.data?.orderVideoAnswers?.takeIf { it.isNotEmpty() }?.let { orderVideoAnswers ->
            val userAnswer = orderVideoAnswers.map { orderVideoItem ->
                return@map Pair(orderVideoItem.id.toString(),
                        (view?.findViewById<LinearLayout>(R.id.linearLayout)?.findViewWithTag<RankingItemInsert>("insert${orderVideoItem.id}")?.id).toString())
            }.toMap()

            val prevUserAnswer = orderVideoAnswers.map { orderVideoItem ->
                val answer = view?.findViewById<LinearLayout>(R.id.linearLayout)?.findViewWithTag<RankingItemInsert>("insert${orderVideoItem.id}")?.id
                return@map Pair(orderVideoItem.id.toString(), answer ?: 0L)
            }.toMap()

            page?.answer = fillPreviousAnswer(prevUserAnswer)

            return@let userAnswer
        } ?: emptyMap()
    }

    /**
     * Picks the reader that matches the page type; any other type, or a null page, yields an empty
     * map.
     */
    override fun generateAnswerState(): Map<String, String>? {
        return when (page?.type) {

            Page.PageType.Ranking -> getRankingAnswerState()
            Page.PageType.OrderImage -> getOrderImageState()
            Page.PageType.OrderVideo -> getOrderVideoState()
            else -> emptyMap()
        }
    }

    /**
     * Rebuilds the whole page. It clears the slot list, makes one slot per answer item in id
     * order, then makes one card per item. A card with a saved non-zero slot goes straight into
     * that slot. All other cards are shuffled onto the stack.
     */
    private fun initViews() {

        // cleanup previous views
        view?.findViewById<RankingItemInsert>(R.id.insertStack)?.let {

            val insertstackChildCount = it.childCount
            if (insertstackChildCount > 0) {
                for (i in 0 until insertstackChildCount) {

                    (it.getChildAt(i) as? RankingItem)?.let {
                        view?.findViewById<RankingItemInsert>(R.id.insertStack)?.removeView(view)
                    }
                }
            }
        }


        // Must come before getInsert and getCard, which attach these lateinit listeners.
        getListeners()

        context?.let { context ->

            page?.data?.let { data ->
                val previousAnswer = page?.answer?.orderAnswers
                // The stack is itself a RankingItemInsert; it shows the drag hint text and
                // receives drops like a slot does.
                val emptyInsertView = view?.findViewById<RankingItemInsert>(R.id.insertStack)

                emptyInsertView?.setData(0, getString(R.string.ranking_page_drag_cards_on_correct_places), "", 3, false, InsertType.text)
                emptyInsertView?.setOnDragListener(dragListener)
                // Tagging the stack here lets the drop handler route drops onto it to the stack
                // branch.
                emptyInsertView?.tag = STACKTAG

                // Slots are added below in the same sorted order as the view-model list, so a list
                // index doubles as a child index in this layout.
                view?.findViewById<LinearLayout>(R.id.linearLayout)?.removeAllViews()
                val cards: MutableList<RankingItem> = mutableListOf()

                // Page types other than the three ordering types return from initViews before any
                // card is built.
                when (page?.type) {
                    Page.PageType.Ranking -> {

                        // If the page has no ranking list, return@let leaves the data block at
                        // once, so the stack is never shuffled or filled.
                        viewModel.rankingAnswers.value = data.rankingAnswers?.sortedBy { it.id }
                                ?: return@let

                        viewModel.rankingAnswers.value?.let { listOfData ->

                            listOfData.map { triple ->
                                return@map getInsert(triple.component1(), triple.component2(), triple.component3(), InsertType.text, context)
                            }.forEach { insert ->

                                view?.findViewById<LinearLayout>(R.id.linearLayout)?.addView(insert)
                            }
                        }


                        // Every item first gets a stack card. That card is only kept when nothing
                        // was saved for it; otherwise a fresh slot card is built in its place.
                        viewModel.rankingAnswers.value?.let { listOfData ->

                            listOfData.map { triple ->
                                return@map getCard(triple.component1(), triple.component2(), triple.component3(), true, context)
                            }
                                    .forEach { rankingItem ->

                                        val id = rankingItem.id.toString()

                                        // A stored value of 0 means the card was on the stack when
                                        // the answer was saved.
                                        if (previousAnswer?.containsKey(id) == true && previousAnswer[id] != 0L) {
                                            val answersCount = previousAnswer[id]

                                            // Finds the position of the saved slot id in the
                                            // sorted list. Example: sorted ids [2,5,9] with a
                                            // saved slot 5 give index 1, the second child of the
                                            // slot list.
                                            val answerindex = viewModel.rankingAnswers.value?.indexOfLast { view ->
                                                view.id == answersCount
                                            } ?: -1

                                            val insertView = view?.findViewById<LinearLayout>(R.id.linearLayout)?.getChildAt(answerindex) as RankingItemInsert

                                            // Built with cardstack false, so the card gets the
                                            // placed-card touch and long-press listeners rather
                                            // than a random offset.
                                            val card = getCard(rankingItem.id, rankingItem.fixed, rankingItem.draggable, false, context)

                                            // The width can only be copied after layout, so it is
                                            // deferred until the card has been measured.
                                            card.afterMeasured {
                                                this.layoutParams = this.layoutParams.apply {
                                                    this.width = insertView.insertWidth
                                                }
                                                this.align(Gravity.END)

                                            }

                                            insertView.addView(card)
                                            // Marks the slot as taken by this card, in the same
                                            // form dragListener writes and generateAnswerState
                                            // reads.
                                            insertView.tag = "insert${rankingItem.id}"

                                        } else {
                                            cards.add(rankingItem)
                                        }
                                    }
                        }

                    }
                    // Image and video pages widen the stack to stackWidht. Each slot gets a fixed
                    // hint string, and the card is built with the second and third item fields in
                    // swapped order compared with ranking pages.
                    Page.PageType.OrderImage -> {


                        // The double-bang assertion throws if the layout has no cardStack view.
                        view?.findViewById<View>(R.id.cardStack)!!.let {
                            it.layoutParams = it.layoutParams.apply {
                                width = stackWidht
                            }
                        }

                        viewModel.orderImageAnswers.value = data.orderImageAnswers?.sortedBy { it.id }
                                ?: return@let

                        viewModel.orderImageAnswers.value?.let { listOfData ->
                            listOfData.map { triple ->

                                return@map getInsert(triple.component1(), getString(R.string.ranking_page_drag_card_to_image), triple.component3(), InsertType.image, context)
                            }

                                    .forEach { answers ->
                                        view?.findViewById<LinearLayout>(R.id.linearLayout)?.addView(answers)
                                        // The width read here is discarded.
                                        answers.width
                                    }
                        }


                        // Restoring saved placements works exactly as on ranking pages, with each
                        // card sized to its slot after measurement.
                        viewModel.orderImageAnswers.value?.let { listOfData ->
                            listOfData.map { triple ->
                                return@map getCard(triple.component1(), triple.component3(), triple.component2(), true, context)
                            }
                                    .forEach {

                                        val id = it.id.toString()


                                        if (previousAnswer?.containsKey(id) == true && previousAnswer[id] != 0L) {
                                            val answersCount = previousAnswer[id]

                                            val answerindex = viewModel.orderImageAnswers.value?.indexOfLast { item ->
                                                item.id == answersCount
                                            } ?: -1

                                            val insertView = view?.findViewById<LinearLayout>(R.id.linearLayout)?.getChildAt(answerindex) as RankingItemInsert
                                            val card = getCard(it.id, it.fixed, it.draggable, false, context)
                                            card.afterMeasured {
                                                this.layoutParams = this.layoutParams.apply {
                                                    this.width = insertView.insertWidth
                                                }
                                                this.align(Gravity.END)
                                            }

                                            insertView.addView(card)
                                            insertView.tag = "insert${it.id}"

                                        } else {
                                            cards.add(it)
                                        }
                                    }
                        }


                    }
                    // Video pages repeat the image-page steps with the video hint string and the
                    // video insert type.
                    Page.PageType.OrderVideo -> {

                        view?.findViewById<View>(R.id.cardStack)!!.let {
                            it.layoutParams = it.layoutParams.apply {
                                width = stackWidht
                            }
                        }

                        viewModel.orderVideoAnswers.value = data.orderVideoAnswers?.sortedBy { it.id }
                                ?: return@let

                        viewModel.orderVideoAnswers.value?.let { listOfData ->


                            listOfData.map { triple ->

                                return@map getInsert(triple.component1(), getString(R.string.ranking_page_drag_card_to_video), triple.component3(), InsertType.video, context)
                            }
                                    .forEach { answers ->
                                        view?.findViewById<LinearLayout>(R.id.linearLayout)?.addView(answers)
                                        // The width read here is discarded.
                                        answers.width
                                    }
                        }

                        viewModel.orderVideoAnswers.value?.let { listOfData ->
                            listOfData.map { triple ->
                                return@map getCard(triple.component1(), triple.component3(), triple.component2(), true, context)
                            }

                                    .forEach {

                                        val id = it.id.toString()

                                        // A stored value of 0 means the card was on the stack when
                                        // the answer was saved.
                                        if (previousAnswer?.containsKey(id) == true && previousAnswer[id] != 0L) {
                                            val answersCount = previousAnswer[id]

                                            val answerindex = viewModel.orderVideoAnswers.value?.indexOfLast { view ->
                                                view.id == answersCount
                                            } ?: -1

                                            val insertView = view?.findViewById<LinearLayout>(R.id.linearLayout)?.getChildAt(answerindex) as RankingItemInsert
                                            val card = getCard(it.id, it.fixed, it.draggable, false, context)

                                            card.afterMeasured {
                                                this.layoutParams = this.layoutParams.apply {
                                                    this.width = insertView.insertWidth
                                                }
                                                this.align(Gravity.END)
                                            }

                                            insertView.addView(card)
                                            insertView.tag = "insert${it.id}"

                                        } else {
                                            cards.add(it)
                                        }
                                    }

                        }


                    }
                    else -> return
                }

                // Unplaced cards go onto the stack in random order. Each card gets an elevation
                // one higher than the previous card, so later cards draw on top. The counter keeps
                // rising across calls.
                cards.let {
                    Collections.shuffle(it)
                    it.forEach { rankingItem ->

                        rankingItem.elevation = (cardElevation++).toFloat()

                        view?.findViewById<RankingItemInsert>(R.id.insertStack)?.addView(rankingItem)
                    }
                }


            }
        }
    }

    /**
     * Creates the four listeners shared by cards and slots. Stack cards start a drag on first
     * touch. Placed cards only show a press effect on touch and start dragging on long press. The
     * drag listener serves slots, the stack and cards.
     */
    private fun getListeners() {

        // Drag from a placed card. The clip label carries the card id and the text carries its
        // tag, and the dragListener finds the card again by that label.
        longClickListener = View.OnLongClickListener {
            if (it is RankingItem) {

                val dragItem = it

                val data = ClipData.newPlainText(it.id.toString(), it.tag.toString())
                it.startDragAndDropCompat(data, PointF(lastTouchPoint.x, lastTouchPoint.y))
                // Hides the original while its shadow is dragged; resetInsertViews or a drop makes
                // it visible again.
                dragItem.visibility = View.INVISIBLE
                return@OnLongClickListener true
            } else {
                return@OnLongClickListener false
            }
        }


        // Drag from a stack card starts on ACTION_DOWN, without a long press. Returning true
        // consumes every event, so these cards get no click or long-click handling.
        touchListener = View.OnTouchListener { view, event ->

            lastTouchPoint = PointF(event.x, event.y)


            if (event.action == MotionEvent.ACTION_DOWN) {

                if (view !is RankingItem)
                    return@OnTouchListener false

                val data = ClipData.newPlainText(view.id.toString(), view.tag.toString())
                view.startDragAndDropCompat(data, lastTouchPoint)
                view.visibility = View.INVISIBLE

            } else if (event.action == MotionEvent.ACTION_UP) {
                // Touch released without a drag being accepted, so all hidden cards are shown
                // again and highlights are cleared.
                resetInsertViews()
            }

            return@OnTouchListener true
        }


        // Returns false so the view's own touch handling still runs and can fire the long-click
        // listener. It also records the touch point that the long-click drag uses.
        insertsTouchListener = View.OnTouchListener { view, event ->

            lastTouchPoint = PointF(event.x, event.y)

            if (event.action == MotionEvent.ACTION_DOWN) {
                view.pushedIn()
            } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                view.pushedOut()
            }

            return@OnTouchListener false
        }


        // Views that are neither a slot nor a card ignore the drag. On every event for the rest,
        // the dragged card is looked up by comparing the clip label with card tags; getCard tags
        // each card with its id as text.
        dragListener = View.OnDragListener { view, dragEvent ->

                if (view !is RankingItemInsert && view !is RankingItem){
                    return@OnDragListener false
                }


            val item = view.rootView?.findViewWithTag<RankingItem>(dragEvent.clipDescription?.label ?: 0)
            item?.align(Gravity.END)



            when (dragEvent.action) {


                // Accepting only plain-text clips means only drags started by these listeners
                // reach the later events.
                DragEvent.ACTION_DRAG_STARTED -> {

                    // Determines if this View can accept the dragged data
                    if (dragEvent.clipDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {

                        return@OnDragListener true
                    }
                    // Returns false. During the current drag and drop operation, this View will
                    // not receive events again until ACTION_DRAG_ENDED is sent.
                    return@OnDragListener false
                }

                // Highlights a slot the shadow enters; the return value of this event is not used
                // by the drag framework.
                DragEvent.ACTION_DRAG_ENTERED -> {

                    (view as? RankingItemInsert)?.highLight(true)

                    return@OnDragListener false
                }

                // Auto-scrolls while dragging. edgeDistance is the view's bottom (relative to its
                // parent) minus the scroll offset, plus the description height, minus 40dp. Below
                // 50px it scrolls up 10dp. Example at 2px per dp: bottom 200, scrollY 250,
                // description 100 give 200-250+100-80=-30, which scrolls up 20px. At 150px or more
                // it scrolls down.
                DragEvent.ACTION_DRAG_LOCATION -> {


                    val childBottom = view.bottom
                    val scrollYPosAtViewPort = childBottom - this@RankingFragment.view?.findViewById<ScrollView>(R.id.scrollBasicPage)!!.scrollY
                    val descriptionHeight = this@RankingFragment.view?.findViewById<ThemingTextView>(R.id.descriptionView)!!.height
                    val edgeDistance = scrollYPosAtViewPort + (descriptionHeight - getDpiTopx(40))
                    // check if near upper edge of viewport
                    if (edgeDistance < 50) {
                        this@RankingFragment.view?.findViewById<ScrollView>(R.id.scrollBasicPage)?.smoothScrollBy(0, getDpiTopx(-10))
                    }

                    if (edgeDistance + 50 >= getDpiTopx(100)) {
                        this@RankingFragment.view?.findViewById<ScrollView>(R.id.scrollBasicPage)?.smoothScrollBy(0, getDpiTopx(10))
                    }
                    return@OnDragListener true
                }

                // Clears the stack's highlight as well as the slot's, because the stack is also a
                // RankingItemInsert.
                DragEvent.ACTION_DRAG_EXITED -> {

                    (view as? RankingItemInsert)?.highLight(false)
                    this@RankingFragment.view?.findViewById<RankingItemInsert>(R.id.insertStack)?.highLight(false)

                    return@OnDragListener true
                }

                // Shows the card again, then decides by the target's tag. A tagged slot already
                // holds a card, and cards carry their id as tag, so both are rejected. An untagged
                // slot takes the card. The stack takes it back. After that the card is moved to
                // the new parent.
                DragEvent.ACTION_DROP -> {

                    item ?: return@OnDragListener false

                    item.visible()
                    item.pushedOut()

                    // Rejecting here also resets all slots, so the hidden card reappears where it
                    // was.
                    if (view.tag != null && view.tag != STACKTAG) {

                        resetInsertViews()
                        return@OnDragListener false
                    }


                    // Placing into an empty slot. The slot the card came from, if any, is untagged
                    // first so it can take another card.
                    if (view.tag != STACKTAG && view is RankingItemInsert) {

                        // free the slot the card was placed in before
                        this@RankingFragment.view?.findViewById<ConstraintLayout>(R.id.rootDragDrop)
                                ?.findViewWithTag<RankingItemInsert>("insert${item.tag}")?.apply {
                                    this.tag = null
                                }
                        // Marks the new slot with the dragged card's label so generateAnswerState
                        // can find it.
                        view.tag = "insert${dragEvent.clipDescription?.label ?: 0}"

                        item.translationX = 0.0f
                        item.translationY = 0.0f
                        // Placed cards switch to the press-effect touch listener plus long press,
                        // so a plain touch no longer starts a drag.
                        item.setOnTouchListener(null)
                        item.setOnTouchListener(insertsTouchListener)
                        item.setOnLongClickListener(longClickListener)

                        if (page?.type == Page.PageType.OrderVideo || page?.type == Page.PageType.OrderImage) {
                            item.layoutParams = item.layoutParams.apply {
                                width = view.insertWidth
                            }
                        }

                    } else if (view.tag == STACKTAG && view is RankingItemInsert) {

                        this@RankingFragment.view?.findViewById<ConstraintLayout>(R.id.rootDragDrop)!!
                                .findViewWithTag<RankingItemInsert>("insert${item.tag}")?.apply {
                                    this.tag = null
                                }

                        item.layoutParams = item.layoutParams.apply {
                            width = item.orignalWidth
                        }


                        item.translationX = (-randomXY..randomXY).random().toFloat()
                        item.translationY = (-randomXY..randomXY).random().toFloat()
                        // Pre-increment gives the returned card an elevation above every card
                        // stacked so far.
                        item.elevation = (++cardElevation).toFloat()

                        item.setOnTouchListener(null)
                        item.setOnTouchListener(touchListener)
                        item.setOnLongClickListener(null)

                        if (page?.type == Page.PageType.OrderVideo || page?.type == Page.PageType.OrderImage) {
                            item.layoutParams = item.layoutParams.apply {
                                width = stackWidht - getDpiTopx(32)
                            }
                        }

                    } else {
                        return@OnDragListener false
                    }


                    // Reparents the card into the target; the cast requires the card to still have
                    // a parent.
                    val viewParent = item.parent as ViewGroup
                    viewParent.removeView(item)
                    view.addView(item)
                    // After a drop the card no longer receives drag events, so it cannot act as a
                    // target again.
                    item.setOnDragListener(null)

                    // disable glowing
                    this@RankingFragment.view?.findViewById<RankingItemInsert>(R.id.insertStack)?.highLight(false)

                    return@OnDragListener true
                }

                // Runs on every listening view when a drag finishes, including drags dropped
                // outside any target.
                DragEvent.ACTION_DRAG_ENDED -> {

                    resetInsertViews()

                    // Returns true; the value is ignored.
                    return@OnDragListener true
                }
                else -> {

                }
            }
            return@OnDragListener true
        }

        // Tapping a slot only shows a hint snackbar.
        clickListener = View.OnClickListener {
            view?.findViewById<ConstraintLayout>(R.id.rootDragDrop)?.snack("Please drag the cards on the correct places", Snackbar.LENGTH_SHORT, R.drawable.ic_drag_icon)
        }
    }

    /**
     * Builds one card tagged with its id as text. A stack card (cardstack true) gets a random
     * offset and the drag-on-touch listener. A placed card gets the press-effect listener and long
     * press. Both get the shared drag listener.
     */
    private fun getCard(id: Long, fixed: String, draggable: String, cardstack: Boolean, context: Context): RankingItem {

        return RankingItem(context).apply {
            this.setData(fixed = fixed, draggable = draggable, id = id)
            this.tag = "$id"

            if (cardstack) {
                // The class's range random excludes the upper bound. Example with randomXY 12:
                // nextInt(24) gives 0..23, minus 12 gives -12..11. randomXY must be positive,
                // since nextInt rejects a bound of 0.
                this.translationX = (-randomXY..randomXY).random().toFloat()
                this.translationY = (-randomXY..randomXY).random().toFloat()

                setOnTouchListener(touchListener)


            } else {
                setOnTouchListener(insertsTouchListener)
                setOnLongClickListener(longClickListener)
            }
            setOnDragListener(dragListener)

        }

    }

    /**
     * Builds one answer slot with three text lines and a spacer. Tapping it shows the hint, and it
     * accepts drops through the shared drag listener.
     */
    private fun getInsert(id: Long, fixed: String, draggable: String, type: InsertType, context: Context): RankingItemInsert {

        return RankingItemInsert(context).apply {

            setMargins(getDpiTopx(8), getDpiTopx(8), getDpiTopx(8), getDpiTopx(16))
            setData(id = id, fixed = fixed, content = draggable, textLines = 3, useSpacer = true, type = type)

            setOnClickListener(clickListener)
            setOnDragListener(dragListener)
        }

    }

    /**
     * Elevation counter for stack cards; it only grows, so each newly stacked card sits above
     * earlier ones.
     */
    private var cardElevation = 0

    /**
     * Undoes the visual state of an unfinished drag. Every slot loses its highlight and shows its
     * children again. Every stack child is shown again and drawn as not pressed.
     */
    private fun resetInsertViews() {

        // The double-bang assertions throw if this runs while the fragment has no view.
        view?.findViewById<ViewGroup>(R.id.linearLayout)!!.views.forEach { it ->

            if (it is RankingItemInsert) {
                it.highLight(false)
                it.views.forEach { item ->
                    item.visible()
                }
            }

            if (it.parent == null) {
                view?.findViewById<RankingItemInsert>(R.id.insertStack)!!.addView(it)
            }
        }

        view?.findViewById<ViewGroup>(R.id.insertStack)!!.views.forEach {
            it.visible()

            if (it is RankingItem) {
                it.pushedOut(false)
            }

        }
    }

    /**
     * Retaining the instance keeps fields such as cardElevation and lastTouchPoint across
     * configuration changes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true
    }


    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_page_ranking, container, false)
    }

    /**
     * Tints the background with the course theme's primary color at alpha 153 of 255, about 60
     * percent. It then registers two explanations and builds the page. Without a course theme it
     * returns before initViews, so no cards or slots are built.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)



        val theme = userPrefs?.course?.theme ?: return
        view?.findViewById<RelativeLayout>(R.id.rootLayout)?.background?.let { background ->
            val context = context ?: return
            val backgoundTint: Int = theme.getPrimaryColor(context, R.color.primary)
            background.setColorFilter(backgoundTint, PorterDuff.Mode.OVERLAY)
        }

        view?.findViewById<RelativeLayout>(R.id.rootLayout)
            ?.background?.alpha = 153

        // The order matters: index 0 explains the card stack and index 1 the slot list, each
        // paired with the id of the view it describes.
        explanations.clear()
        explanations.add(0, Pair<Int, String>(view!!.findViewById<ConstraintLayout>(R.id.cardStack).id,
                getString(R.string.card_stack_explanation_showview)))

        explanations.add(1, Pair<Int, String>(view!!.findViewById<LinearLayout>(R.id.linearLayout).id,
                getString(R.string.answer_slot_explanation_show_view)))

        initViews()
    }

    // random value from start (inclusive) up to endInclusive (exclusive)
    fun ClosedRange<Int>.random(): Int = Random().nextInt(endInclusive - start) + start


    companion object {

        private const val ARG_CHAPTER = "chapter"
        private const val ARG_PAGE = "page"
        private const val ARG_IS_LAST = "is_last"

        /**
         * Packs the chapter, page and last-page flag into the fragment arguments under the keys
         * above.
         */
        fun newInstance(
                chapter: Chapter,
                page: Page,
                isLast: Boolean): RankingFragment {

            val fragment = RankingFragment()
            val args = Bundle().apply {
                putParcelable(ARG_CHAPTER, chapter)
                putParcelable(ARG_PAGE, page)
                putBoolean(ARG_IS_LAST, isLast)
            }
            fragment.arguments = args
            return fragment
        }
    }
}
