/*
 * Picks the fragment for each home tab from three feature flags plus the manager toolkit version.
 * Tabs 0 and 1 are always check-in and journey. getCount adds one tab for each enabled optional
 * section, and positions 2 to 4 fill in knowledge, then manager, then messaging, skipping any
 * section that is off. A flag combination that gives a position no fragment throws
 * IllegalStateException.
 */
package com.taltaza.io.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.taltaza.io.util.NON_MANAGER_TOOLKIT
import com.taltaza.io.views.fragments.CheckInFragment
import com.taltaza.io.views.fragments.JourneyFragment
import com.taltaza.io.views.fragments.KnowledgeFragment
import com.taltaza.io.views.fragments.ManagerFragment
import com.taltaza.io.views.fragments.MessagingFragment

class ViewPagerAdapter(manager: FragmentManager, val userManager: Boolean, val messagingAllowed: Boolean, val isKnowledgeSectionAllowed : Boolean,
                       val managerToolkitVersion:Int) : FragmentPagerAdapter(manager) {

    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> CheckInFragment.newInstance()
            1 -> JourneyFragment.newInstance()
            // Position 2 takes the first enabled optional section. With knowledge off and a
            // manager on a toolkit, it is ManagerFragment. With only messaging on, it is
            // MessagingFragment, and the count is 3.
            2 -> getKnowlegeFragment()
            // Position 3 exists only when at least two optional sections are on. For example, with
            // knowledge off and both manager and messaging on, the count is 4 and this tab is
            // messaging.
            3 -> getThirdFragment()
            // Reached only when all three sections are on, giving 5 tabs: check-in, journey,
            // knowledge, manager, messaging.
            4 -> MessagingFragment.newInstance()
            else -> {
                throw IllegalStateException("illegal")
            }
        }
    }

    private fun getThirdFragment(): Fragment {
        if (!isKnowledgeSectionAllowed) {
            return MessagingFragment.newInstance()
        } else {
            // The knowledge tab already took position 2, so position 3 is manager if that section
            // applies and messaging otherwise. It throws when neither is enabled.
            when {
                managerToolkitVersion != NON_MANAGER_TOOLKIT -> {
                    return if (userManager) {
                        ManagerFragment.newInstance()
                    } else if (messagingAllowed) {
                        MessagingFragment.newInstance()
                    } else {
                        throw IllegalStateException("illegal")
                    }
                }
                !messagingAllowed -> {
                    throw IllegalStateException("illegal")
                }
                else -> {
                    return MessagingFragment.newInstance()
                }
            }
        }
    }

    private fun getKnowlegeFragment(): Fragment {
        return when {
            isKnowledgeSectionAllowed -> {
                KnowledgeFragment.newInstance()
            }
            userManager && managerToolkitVersion != NON_MANAGER_TOOLKIT -> {
                ManagerFragment.newInstance()
            }
            messagingAllowed -> {
                MessagingFragment.newInstance()
            }
            else -> {
                throw IllegalStateException("illegal")
            }
        }
    }

    override fun getCount(): Int {
        return getCountLogic()
    }

    /**
     * The two fixed tabs plus one per enabled section, so the result ranges from 2 to 5. The
     * manager section counts only when the user is a manager and the toolkit version is not
     * NON_MANAGER_TOOLKIT.
     */
    fun getCountLogic(): Int {
        var count = 0
        if (userManager && managerToolkitVersion != NON_MANAGER_TOOLKIT) {
            count++
        }
        if (messagingAllowed) {
            count++
        }
        if (isKnowledgeSectionAllowed) {
            count++
        }
        return 2 + count
    }


}
