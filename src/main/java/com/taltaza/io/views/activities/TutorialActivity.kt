/*
 * Shows a swipeable tutorial whose page count, texts, images and analytics all depend on the
 * shared companion `type`. The constructor that takes a TutorialType, or the saved "tutorial_type"
 * entry read in onCreate, sets both `type` and NUM_PAGES before the adapter is built. The adapter
 * then creates one TutorialFragment per page from string arrays and a drawable looked up by type
 * and position. Selecting a page hides the close button on the last page, onResume logs the screen
 * for the type, and onStop records that the user has seen this tutorial type.
 * animatePagerTransition lets a page advance the pager with a short fake drag.
 */
package com.taltaza.io.views.activities

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.animation.AccelerateInterpolator

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.taltaza.io.R
import com.taltaza.io.getGraph
import com.taltaza.io.extensions.onClick
import com.taltaza.io.extensions.visible
import com.taltaza.io.extensions.visibleOrGone

import kotlinx.android.synthetic.main.activity_tutorial.*

class TutorialActivity : BaseActivity, ViewPager.OnPageChangeListener {
    // Leaves `type` and NUM_PAGES as they already are, which is either the defaults or whatever an
    // earlier instance set in the companion.
    constructor() : super()
    constructor(tutorialType: TutorialType) : super() {
        // Writes into the companion, so the value is shared by every instance; Introduction gets 4
        // pages and every other type gets 3.
        TutorialActivity.type = tutorialType
        NUM_PAGES = if(tutorialType == TutorialType.Introduction) 4 else 3
    }

    private var mPagerAdapter: PagerAdapter? = null

    // Companion values outlive a single activity instance but reset if the process dies, so they
    // are also saved to the instance bundle.
    companion object {
        var type : TutorialType = TutorialType.NewFeatures
        private var NUM_PAGES = 3
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        (savedInstanceState?.getSerializable("tutorial_type") as? TutorialType)?.let {
            // The saved type is restored before the adapter is created, so getCount and the
            // last-page check use the matching page count.
            type = it
            NUM_PAGES = if(it == TutorialType.Introduction) 4 else 3
        }
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_tutorial)
        // The light-status-bar flag draws dark status icons, which keeps them readable on the
        // white status bar colour set below.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        window.navigationBarColor = ContextCompat.getColor(this, R.color.black100)
        window.statusBarColor = ContextCompat.getColor(this, R.color.white)

        mPagerAdapter = ScreenSlidePagerAdapter(supportFragmentManager)
        viewPager.adapter = mPagerAdapter
        viewPager.addOnPageChangeListener(this)
        indicator.setViewPager(viewPager)
        // Finishing here still runs onStop, so closing early also marks the tutorial as seen.
        closeButtonTutorial.setOnClickListener { finish() }
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageSelected(position: Int) {
        // For example, Introduction has NUM_PAGES 4, so position 3 hides the close button, and the
        // last page's own button ends the tutorial instead.
        if (position == (NUM_PAGES - 1)) {
            closeButtonTutorial?.visibility = View.GONE
        } else {
            closeButtonTutorial?.visible(true)
        }
    }

    override fun onResume() {
        super.onResume()

        // Each type logs its own screen name; only NewFeatures sets up the show-me button, and the
        // other types log an extra event.
        when (type) {
            TutorialType.NewFeatures -> {
                getGraph(this).analyticsService.logScreen(this, "tutorial_screen")
                val showMeUrl = getString(R.string.tutorial_show_me_url) ?: return
                // The button appears only when the configured URL string is not empty.
                tutorialShowMeButton?.visibleOrGone(showMeUrl.isNotEmpty(), false)
                tutorialShowMeButton?.onClick {
                    val i = Intent(Intent.ACTION_VIEW)
                    i.data = Uri.parse(showMeUrl)
                    startActivity(i)
                }
            }
            TutorialType.Manager -> {
                getGraph(this).analyticsService.logScreen(this, "tutorial_manager_screen")
                getGraph(this).analyticsService.logAnalyticsEvent(this, "see_tutorial")
            }
            TutorialType.Introduction -> {
                getGraph(this).analyticsService.logScreen(this, "tutorial_introduction")
                getGraph(this).analyticsService.logAnalyticsEvent(this, "see_introduction_tutorial")
            }
            TutorialType.Messages -> {
                getGraph(this).analyticsService.logScreen(this, "tutorial_messages")
                getGraph(this).analyticsService.logAnalyticsEvent(this, "see_messages_tutorial")
            }
        }

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored so that onCreate can rebuild `type` and NUM_PAGES after the companion has been
        // reset.
        outState.putSerializable("tutorial_type", type)
    }

    override fun onApiError(error: Exception) {
    }

    override fun onStop() {
        super.onStop()
        // onStop also runs when the app merely goes to the background, so the tutorial counts as
        // seen even if the user never finishes it.
        getGraph(this).userService.userprefs.setUserHasSeenTutorial(true, type)
    }

    // `position` indexes the type's array directly, so each array needs at least NUM_PAGES
    // entries.
    private fun getDescription(position: Int) : String {
        return when(type) {
            TutorialType.NewFeatures -> resources.getStringArray(R.array.tutorial_new_release_description)[position]
            TutorialType.Manager -> resources.getStringArray(R.array.tutorial_manager_description)[position]
            TutorialType.Introduction -> resources.getStringArray(R.array.tutorial_introduction_description)[position]
            TutorialType.Messages -> resources.getStringArray(R.array.tutorial_messages_description)[position]
        }
    }

    private fun getImageResourceId(position: Int) : Int {
        // For example, Manager at position 0 looks up the drawable "tutorial_manager_1";
        // getIdentifier returns 0 when no such drawable exists.
        return resources.getIdentifier("tutorial_${type.type}_${position+1}", "drawable", packageName)
    }

    private fun getTitle(position: Int) : String {
        val title = when(type) {
            TutorialType.NewFeatures -> resources.getStringArray(R.array.tutorial_new_release_titles)[position]
            TutorialType.Manager -> resources.getStringArray(R.array.tutorial_manager_titles)[position]
            TutorialType.Introduction -> resources.getStringArray(R.array.tutorial_introduction_titles)[position]
            TutorialType.Messages -> resources.getStringArray(R.array.tutorial_messages_titles)[position]
        }

        // The "[username]" placeholder becomes the user's first name, or is removed when there is
        // no user or first name; for example, "Hi [username]" becomes "Hi ".
        return title.replace("[username]", getGraph(this).userPrefs.user?.firstName ?: "")
    }

    // Called by a page's Next button: it animates a fake drag over 200 ms and then ends it, so the
    // ViewPager settles the page change from the dragged offset.
    fun animatePagerTransition(forward: Boolean) {
        if(viewPager == null) return

        // The distance is half the pager width minus the padding on the side being left; for
        // example, a width of 1080 with paddingLeft 0 going forward animates 0 to 540.
        val fakeDrag = ValueAnimator.ofInt(0, viewPager.width / 2 - if (forward) viewPager.paddingLeft else viewPager.paddingRight)
        fakeDrag.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                try {
                    // endFakeDrag throws when no fake drag is running, for example after a touch
                    // interrupted it, so the failure is swallowed.
                    viewPager?.endFakeDrag()
                } catch (e: Exception) {}
            }

            override fun onAnimationCancel(animation: Animator) {
                try {
                    viewPager?.endFakeDrag()
                } catch (e: Exception) {}
            }

            override fun onAnimationStart(animation: Animator) {
            }
        })
        fakeDrag.interpolator = AccelerateInterpolator()

        // Each update drags the pager by the distance moved since the previous update
        fakeDrag.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            var oldDragPosition = 0 //keep track of total scrolled distance

            override fun onAnimationUpdate(animation: ValueAnimator) {
                val dragPosition = animation.animatedValue as Int
                // Animated values of 0, 120 and 300 give offsets of 120 and then 180, so the total
                // dragged equals the final animated value.
                val dragOffset = dragPosition - oldDragPosition
                oldDragPosition = dragPosition

                // Starts a new fake drag if the running one has ended, for example because of a
                // touch.
                if (viewPager?.isFakeDragging != true) {
                    viewPager?.beginFakeDrag() //start a fake drag if none is running
                }

                try {
                    //This can result in a IllegalStateException if the user is touching the screen
                    viewPager?.fakeDragBy(dragOffset * if (forward) -1f else 1f)
                } catch (e: Exception) {}
            }

        })
        // With the accelerating interpolator, the drag starts slowly and finishes fastest within
        // these 200 ms.
        fakeDrag.duration = 200

        viewPager?.beginFakeDrag() //start the fake drag before animating
        fakeDrag.start()
    }



    // An inner class, so that getItem can use the activity's getTitle, getDescription and
    // getImageResourceId for the current `type`.
    private inner class ScreenSlidePagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        override fun getCount(): Int = NUM_PAGES

        /**
         * Only the page at NUM_PAGES - 1 is flagged as last, which makes its button finish the
         * activity.
         */
        override fun getItem(position: Int): Fragment
                = TutorialFragment.newInstance(getTitle(position), getDescription(position), getImageResourceId(position), position == NUM_PAGES - 1)
    }
}
