/*
 * Runs the sign-up flow as a four-page ViewPager, with the pages being, in order, the invitation
 * code, email and password, profile creation, and the result. Each page is a CreateAccountFragment
 * built from its own layout and a type constant, and a page indicator follows the pager. onCreate
 * builds the pager, obtains the CreateAccountViewModel and installs a touch listener that hides
 * the keyboard. Every resume logs the screen to the analytics service.
 */
package com.taltaza.io.views.activities

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.PagerAdapter
import com.taltaza.io.R
import com.taltaza.io.extensions.changeStatusBarColor
import com.taltaza.io.extensions.hideKeyboard
import com.taltaza.io.getGraph
import com.taltaza.io.viewmodel.CreateAccountViewModel
import com.taltaza.io.viewmodel.ViewModelFactory
import com.taltaza.io.views.fragments.CreateAccountFragment
import kotlinx.android.synthetic.main.activity_create_account.*

/**
 * Register a new user
 *
 */

class CreateAccountActivity : BaseActivity() {
    // Kept as a field but only assigned and handed to the pager in onCreate.
    private var mPagerAdapter: PagerAdapter? = null
    // lateinit, so it must not be touched before initViewModel runs in onCreate.
    private lateinit var viewModel: CreateAccountViewModel
    companion object {
        /**
         * Used both as the adapter's page count and as the offscreen limit, so it must match the
         * cases in getItem.
         */
        private const val NUM_PAGES = 4
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun handleKeyBoardDismiss() {
        //Hide keyboard when tap anywhere
        val contentView = window.decorView.findViewById<View>(android.R.id.content)
        // Returning false leaves the touch unconsumed, so the views underneath still receive it
        // after the keyboard is hidden.
        contentView?.setOnTouchListener {_, _ ->
            hideKeyboard(this)
            false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_account)
        // Instantiate a ViewPager and a PagerAdapter.
        mPagerAdapter = ScreenSlidePagerAdapter(supportFragmentManager)
        viewPager.adapter = mPagerAdapter
        // A limit of four with four pages keeps every fragment attached while the user swipes, so
        // no step's views are destroyed and rebuilt.
        viewPager.setOffscreenPageLimit(NUM_PAGES)
        // The indicator is attached only after the adapter is set, so it sees the page count.
        indicator.setViewPager(viewPager)
        initViewModel()
        handleKeyBoardDismiss()
    }

    override fun onStart() {
        // The white status bar is applied before super.onStart and again on every start, not only
        // on creation.
        changeStatusBarColor(this, ContextCompat.getColor(this, R.color.white))
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so coming back to the screen logs it again.
        getGraph(this).analyticsService.logScreen(this, "create_account_screen")
    }

    override fun onApiError(error: Exception) {
        // Empty body
    }

    /**
     * A pager adapter that represents the 4 account creation steps, in
     * sequence.
     */
    private inner class ScreenSlidePagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        /**
         * A FragmentPagerAdapter keeps the fragments it creates in the FragmentManager, so getItem
         * is called only for positions that have no fragment yet.
         */
        override fun getCount(): Int = NUM_PAGES

        override fun getItem(position: Int): Fragment =
                when (position){
                    0 -> CreateAccountFragment.newInstance(R.layout.fragment_create_account_invitation_code, CreateAccountFragment.Companion.CreateAccountFragmentType.INVITATION_CODE)
                    1 -> CreateAccountFragment.newInstance(R.layout.fragment_create_account_email_password, CreateAccountFragment.Companion.CreateAccountFragmentType.EMAIL_PASSWORD)
                    2 -> CreateAccountFragment.newInstance(R.layout.fragment_create_account_create_profile, CreateAccountFragment.Companion.CreateAccountFragmentType.PROFILE)
                    3 -> CreateAccountFragment.newInstance(R.layout.fragment_create_account_result, CreateAccountFragment.Companion.CreateAccountFragmentType.RESULT)
                    else -> throw  IllegalArgumentException("Wrong argument for adapter")
                }

    }
    private fun initViewModel() {
        // ViewModelFactory supplies the instance, and the provider ties it to this activity, so
        // the same object survives configuration changes.
        viewModel = ViewModelProviders.of(this, ViewModelFactory.getInstance(this)).get(CreateAccountViewModel::class.java)
    }

}
