/*
 * Shows exactly two fixed pages: position 0 is a manager fragment created with true, and position
 * 1 is a messaging fragment. Each request from the pager builds a new instance.
 */
package com.taltaza.io.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.fragment.app.FragmentManager

import com.taltaza.io.views.fragments.ManagerFragment
import com.taltaza.io.views.fragments.MessagingFragment

class ManagerWithMessagesViewPagerAdapter(manager: FragmentManager) : FragmentStatePagerAdapter(manager) {


    override fun getCount() = 2

    /**
     * Positions other than 0 and 1 throw; a count of 2 keeps the pager from asking for them.
     */
    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> ManagerFragment.newInstance(true)
            1 -> MessagingFragment.newInstance()
            else -> throw IllegalStateException("illegal")
        }
    }
}
