package com.taltaza.io.views.activities

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.DialogInterface
import android.os.Build
import android.util.Log
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.core.content.a_2
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.taltaza.io.R
import com.taltaza.io.extensions.getDpiTopx
import com.taltaza.io.extensions.setMargins
import com.taltaza.io.models.AnswerState
import com.taltaza.io.models.Page
import com.taltaza.io.models.getPageAnswerState
import com.taltaza.io.util.parseDate
import com.taltaza.io.views.fragments.pages.BasicPageFragment
import com.taltaza.io.views.widgets.MyCustomViewPager
import java.util.Date
import uk.co.deanwild.materialshowcaseview.f_2
import uk.co.deanwild.materialshowcaseview.k_2

class PagesActivity : BaseActivity(), ViewPager.j_2, PageControllerInterface, DialogInterface.OnDismissListener {

    private val TAG = PagesActivity::class.java.simpleName
    private var adapter: ScreenSlidePagerAdapter? = null
    private var currentFragment: BasicPageFragment? = null

    private var mainTutorialIsShown = false
    private var pageLoadFirstTime: Boolean = false
    private var darkMode = false

    private fun showSystemUI() {
        // Dark mode and fullscreen leave out the light-status-bar flag, so status bar icons stay
        // light.
        if (darkMode || getViewModel().fullscreen.value == true) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        } else {
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        }
        // Light status bar icons need API 23, so older versions get a tinted bar color instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            window.statusBarColor = a_2.d(this@PagesActivity, R.color.black30)
        }
        (findViewById(R.id.immersionMode) as ImageButton?)?.setImageResource(R.drawable.ic_hide_status_bar)

        (findViewById(R.id.buttonPageBack) as ImageButton?)?.setMargins(4.getDpiTopx(), 20.getDpiTopx(), 0, 0)
        (findViewById(R.id.pagesRightTopButtons) as LinearLayout?)?.setMargins(0, 20.getDpiTopx(), 8.getDpiTopx(), 0)
        (findViewById(R.id.airBnbHeader) as LinearLayout?)?.setMargins(0, 20.getDpiTopx(), 0, 0)
        // The margins above leave 20dp for the status bar, since the layout draws under it.
        getViewModel().immersionMode.value = false
    }

    /**
     * Returns early unless the pager exists and its current item maps to a BasicPageFragment, so
     * `currentFragment` always matches the visible page.
     */
    private fun showTutorial(page: Page) {
        (findViewById(R.id.pagerView) as MyCustomViewPager?)?.let { view ->
            currentFragment = (view.adapter as? ScreenSlidePagerAdapter)?.pageReferenceMap?.get((findViewById(R.id.pagerView) as MyCustomViewPager).currentItem) as? BasicPageFragment
                    ?: return
        } ?: return

        Log.d(TAG, "****** " + page.title)
        when (page.type) {
            Page.PageType.Assign -> {
                startTutorialFragment(currentFragment?.explanations, currentFragment, "assignshowview", false)
            }
            Page.PageType.Ranking -> {
                startTutorialFragment(currentFragment?.explanations, currentFragment, "rankingshowview", false)
            }
            else -> {
                // The introduction tutorial runs at most once per activity instance, whatever page
                // types follow.
                if (!mainTutorialIsShown) {
                    mainTutorialIsShown = true
                    startTutorialFragment(explanations, null, "introductiontutorialpages", true)
                }
            }
        }
    }

    private fun startTutorialFragment(explanations: List<Pair<Int, String>>?, fragment: Fragment?, sequenceId: String, isRound: Boolean) {
        // Null explanations show nothing. Each explanation id must resolve to a view, inside the
        // fragment when one is given.
        explanations?.let { list ->
            val sequence = k_2()
            sequence.j(500)
            val builder = f_2(this)
            builder.h(sequenceId)
            builder.f(sequence)

            list.forEach { item: Pair<Int, String> ->
                // When a fragment is given, the view is looked up only inside that fragment
                var showCaseView: View? = findViewById(item.first)
                if (fragment != null) {
                    showCaseView = fragment.view?.findViewById(item.first)
                }
                if (isRound) {
                    builder.d(roundShowCase(showCaseView!!, item.second))
                } else {
                    builder.d(rectangleShowCase(showCaseView!!, item.second))
                }
            }
            builder.j()
        }
    }


    private fun toggleFavoriteStar(active: Boolean) {
        // The outline star copies the back button's color filter so both buttons match.
        if (active) {
            (findViewById(R.id.buttonFavorite) as ImageButton?)?.setImageResource(R.drawable.ic_star)
            (findViewById(R.id.buttonFavorite) as ImageButton?)?.colorFilter = null
        } else {
            (findViewById(R.id.buttonFavorite) as ImageButton?)?.setImageResource(R.drawable.ic_star_outline)
            (findViewById(R.id.buttonFavorite) as ImageButton?)?.setColorFilter((findViewById(R.id.buttonPageBack) as ImageButton).colorFilter)
        }
    }

    private fun updateProgress() {
        val adapter = this.adapter ?: return
        // The epoch is the baseline, so any parsed answer time can become the latest.
        var dateToCompare = Date(0)
        var indexToShow = -1
        val expectedIndexToShow = getViewModel().activePageSequence.value ?: -1
        getViewModel().pages.value?.forEachIndexed { index, page ->
            page.answer?.updateTime.parseDate()?.let {
                if (it > dateToCompare &&
                        (page.data == null || page.data?.phoneMandatoryCorrect != true || getPageAnswerState(page) == AnswerState.Correct)) {
                    dateToCompare = it
                    indexToShow = index
                }
            }
        }
        // The page after the latest answer is shown, wrapping to 0 past the end. With 5 pages,
        // latest on 3 gives 4, latest on 4 gives 0, and no answers gives -1 then 0.
        if (expectedIndexToShow == -1) {
            indexToShow++
            if (indexToShow >= getViewModel().pages.value?.size ?: 0)
                indexToShow = 0
        } else  // expected index to show > -1
            indexToShow = expectedIndexToShow

        // Progress is one-based: index 4 gives 5.
        adapter.progress = indexToShow + 1
        adapter.notifyDataSetChanged()

        // The first load jumps straight to the computed page. Later calls animate one page
        // forward.
        if (pageLoadFirstTime) {
            pageLoadFirstTime = false
            animatePagerTransition(true, indexToShow)
        } else {
            animatePagerTransition(true, null)
        }

        (findViewById(R.id.airBnbHeader) as LinearLayout?)?.alpha = 0F
        (findViewById(R.id.gradientBlackBasicPage) as View?)?.visibility = View.GONE

        if (getViewModel().activePageSequence.value == 0) {
            getViewModel().pages.value?.get(0)?.let { setButtons(it) }
        }
    }


    fun animatePagerTransition(forward: Boolean, explicitPosition: Int?) {
        if (findViewById(R.id.pagerView) as MyCustomViewPager? == null) {
            return
        }
        // The animation runs only without an explicit position and with no fake drag in progress.
        // A call during a drag without a position does nothing.
        if ((findViewById(R.id.pagerView) as MyCustomViewPager?)?.isFakeDragging == false && explicitPosition == null) {
            // Animates 0 to width minus padding. Each frame converts the value into a delta from
            // the previous one.
            val anim = ValueAnimator.ofInt(0, (findViewById(R.id.pagerView) as MyCustomViewPager).width - if (forward) (findViewById(R.id.pagerView) as MyCustomViewPager).paddingLeft else (findViewById(R.id.pagerView) as MyCustomViewPager).paddingRight)
            anim.addListener(object : Animator.AnimatorListener {

                override fun onAnimationStart(animation: Animator) {}

                override fun onAnimationEnd(animation: Animator) {
                    try {
                        (findViewById(R.id.pagerView) as MyCustomViewPager?)?.endFakeDrag()
                        // After the drag settles, the view model is synced to the pager's page,
                        // written only when it differs.
                        if (getViewModel().activePageSequence.value != (findViewById(R.id.pagerView) as MyCustomViewPager?)?.currentItem) {
                            getViewModel().activePageSequence.value = (findViewById(R.id.pagerView) as MyCustomViewPager?)?.currentItem
                        }
                    } catch (e: Exception) {
                    }
                }

                override fun onAnimationCancel(animation: Animator) {
                    try {
                        (findViewById(R.id.pagerView) as MyCustomViewPager?)?.endFakeDrag()
                    } catch (e: Exception) {
                    }
                }

                override fun onAnimationRepeat(animation: Animator) {}
            })
            anim.interpolator = DecelerateInterpolator()
            anim.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                private var oldDragPosition = 0
                override fun onAnimationUpdate(animation: ValueAnimator) {
                    val dragPosition = animation.animatedValue as Int
                    val dragOffset = dragPosition - oldDragPosition
                    oldDragPosition = dragPosition
                    // ViewPager's fakeDragBy throws unless a fake drag is active, so one is
                    // restarted if it ended between frames.
                    if ((findViewById(R.id.pagerView) as MyCustomViewPager?)?.isFakeDragging == false)
                        (findViewById(R.id.pagerView) as MyCustomViewPager?)?.beginFakeDrag()
                    try {
                        (findViewById(R.id.pagerView) as MyCustomViewPager?)?.fakeDragBy(dragOffset * if (forward) -1f else 1f)
                    } catch (e: Exception) {
                    }
                }
            })
            anim.setDuration(300)
            (findViewById(R.id.pagerView) as MyCustomViewPager?)?.beginFakeDrag()
            anim.start()
        } else {
            // simply scroll to new position
            if (explicitPosition != null) {
                (findViewById(R.id.pagerView) as MyCustomViewPager?)?.setCurrentItem(explicitPosition, true)
                // The jump path sets the active sequence and buttons directly, since no animation
                // callback runs.
                getViewModel().activePageSequence.value = explicitPosition
                getViewModel().pages.value?.get(explicitPosition)?.let { setButtons(it) }
            }
        }
    }

    override fun calculateScore(completion: (Int) -> Unit) {
        val answeredPages = getViewModel().pages.value
                ?.filter { getPageAnswerState(it) != AnswerState.None && answerShouldBeIncludedInScore(it) }

        // When the pager is on page 0, completion is never called.
        if ((findViewById(R.id.pagerView) as MyCustomViewPager?)?.currentItem!! > 0) {
            // Only the first `currentItem` answered pages count, not pages up to that pager
            // position.
            val currentPages = answeredPages?.take((findViewById(R.id.pagerView) as MyCustomViewPager?)?.currentItem!!)
            val total = currentPages?.sumByDouble { (it.score ?: 0).toDouble() } ?: 0.0
            val count = currentPages?.size?.toDouble()
            val correct = currentPages?.filter { filteredPage -> getPageAnswerState(filteredPage) == AnswerState.Correct && answerShouldBeIncludedInScore(filteredPage) }
                    ?.sumByDouble { (it.score ?: 0).toDouble() } ?: 0.0
            completion(if (count != null) {
                // Percentage of score earned on correct pages. Scores 5, 3, 2 with 5 and 2 correct
                // give 7/10, so 70. An empty list gives 100 and missing pages give 0.
                if (count > 0) Math.round(correct / total * 100).toInt() else 100
            } else 0)
        }
    }

    override fun calculateScoreInPercentage(completion: (Int) -> Unit) {
        val answeredPages = getViewModel().pages.value
                ?.filter { getPageAnswerState(it) != AnswerState.None && answerShouldBeIncludedInScore(it) }

        if ((findViewById(R.id.pagerView) as MyCustomViewPager?)?.currentItem!! > 0) {
            val currentPages = answeredPages?.take((findViewById(R.id.pagerView) as MyCustomViewPager?)?.currentItem!!)
            val max = currentPages?.size?.toDouble()
            val scoreSum = currentPages?.sumByDouble { (it.score ?: 0).toDouble() } ?: 0.0
            currentPages?.filter { filteredPage -> getPageAnswerState(filteredPage) == AnswerState.Correct && answerShouldBeIncludedInScore(filteredPage) }
            // The maximum is ten times the summed page scores. Scores 5 and 5 give 100, so a
            // leaderboard sum of 60 gives 60.
            val total = scoreSum * 10
            val leaderboardScore = currentPages?.sumByDouble { (it.userLeaderboardScore ?: 0).toDouble() } ?: 0.0
            completion(if (max != null) {
                if (max > 0) Math.round(leaderboardScore / total * 100).toInt() else 100
            } else 0)
        }
    }
}
