/*
 * Picks and applies the icon, tint and accessibility text for each tab of a TabLayout.
 * setDefaultTabs fills up to five tabs and takes the icons for index 2 and 3 from
 * checkThirdTabIcon and checkFourthTabIcon. setTabsForManagerWithMessages fills a two-tab layout
 * of manager and messaging. In both, getIconColor gives the selected tab the full contrast colour
 * and the others a colour from adjustAlpha, and a pending message swaps the plain vector icon for
 * the layered notification drawable. The tint matches selectedTabPosition as it is at the moment
 * of the call.
 */
package com.taltaza.io.util

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.LayerDrawable
import androidx.core.content.res.ResourcesCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.taltaza.io.R
import com.taltaza.io.getCourseTheme
import com.taltaza.io.models.getPrimaryContrastColor
import com.google.android.material.tabs.TabLayout

/**
 * Icon for index 3. With the knowledge tab allowed, messages show here for a non-manager with
 * messages on or for any user on manager toolkit version 2; everyone else gets the manager icon.
 * Without the knowledge tab this is always the message icon.
 */
fun checkFourthTabIcon(userIsManager: Boolean, messagesEnabled: Boolean, isKnowledgeTabAllowed: Boolean, managerToolkitVersion: Int): Int {
    val tabIcon = R.drawable.ic_message
    if (isKnowledgeTabAllowed){
        if ((messagesEnabled && !userIsManager) || managerToolkitVersion == 2){
            return tabIcon
        } else {
            return R.drawable.ic_manager
        }
    } else {
        return tabIcon
    }
}

/**
 * Icon for index 2. With the knowledge tab allowed it stays the school icon. Otherwise a manager
 * not on toolkit version 2 gets the manager icon, then the message icon if messages are on, else
 * school. Example: knowledge off, manager, version 1 gives manager here and message at index 3.
 */
fun checkThirdTabIcon(userIsManager: Boolean, messagesEnabled: Boolean, isKnowledgeTabAllowed: Boolean, managerToolkitVersion: Int): Int {
    val tabIcon = R.drawable.ic_school
    return when(isKnowledgeTabAllowed) {
        true -> tabIcon
        else -> {
            if (userIsManager && managerToolkitVersion != 2) {
                R.drawable.ic_manager
            } else {
                if (messagesEnabled) {
                    R.drawable.ic_message
                } else {
                    tabIcon
                }
            }
        }
    }
}

private fun getIcon(resources: Resources, iconDrawableId: Int, iconColor: Int): VectorDrawableCompat? {
    // create returns null if the vector cannot be inflated, and the tab then gets a null icon;
    // SRC_IN keeps the vector's shape and replaces its colour with iconColor.
    val tabIcon = VectorDrawableCompat.create(resources, iconDrawableId, null)
    tabIcon?.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN)
    return tabIcon
}

private fun getIconColor(tabLayout: TabLayout, tabIndex: Int, contrastColor: Int): Int {
    // When no tab is selected, selectedTabPosition is -1, so every tab gets the dimmed colour.
    return when (tabLayout.selectedTabPosition) {
        tabIndex -> contrastColor
        else -> adjustAlpha(contrastColor, 125)
    }
}

private fun getMessagesWithNotificationIcon(resources: Resources, iconColor: Int): LayerDrawable {
    // mutate keeps the colour filter from reaching other drawables loaded from the same resource.
    // The resource must be a layer list with a layer id R.id.icon, and only that layer is tinted,
    // so other layers keep their own colours.
    val drawable = ResourcesCompat.getDrawable(resources, R.drawable.ic_messages_notification, null)?.mutate()
    val layerDrawable = drawable as LayerDrawable
    val messageIcon = layerDrawable.findDrawableByLayerId(R.id.icon)
    messageIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN)
    return layerDrawable
}

fun setDefaultTabs(context: Context, resources: Resources, tabLayout: TabLayout, userIsManager: Boolean = false,
                   messagesEnabled: Boolean = false, isKnowledgeTabAllowed: Boolean = false,
                   messagesPending: Boolean = false, managerToolkitVersion: Int) {
    val courseTheme = context.getCourseTheme()
    // Without a course theme the icons are white.
    val contrastColor = (if (courseTheme == null) {
        Color.WHITE
    } else {
        courseTheme.getPrimaryContrastColor(context, R.color.primary)
    })
    var tabCount = 0
    // Covers indices 0 to 4; getTabAt returns null past the last tab, so the safe calls skip tabs
    // the layout lacks.
    while (tabCount <= 4) {
        var resourceId = 0
        var descriptionId = 0
        var tabDescription = ""

        when (tabCount) {
            0 -> {
                resourceId = R.drawable.ic_home
                descriptionId = R.string.accessibility_tab_check_in
            }
            1 -> {
                resourceId = R.drawable.ic_compass
                descriptionId = R.string.accessibility_tab_journey
            }
            2 -> {
                resourceId = checkThirdTabIcon(userIsManager, messagesEnabled, isKnowledgeTabAllowed, managerToolkitVersion)
                descriptionId = R.string.accessibility_tab_knowledge
            }
            3 -> {
                resourceId = checkFourthTabIcon(userIsManager, messagesEnabled, isKnowledgeTabAllowed, managerToolkitVersion)
                descriptionId = R.string.accessibility_tab_manager
            }
            4 -> {
                resourceId = R.drawable.ic_message
                descriptionId = R.string.accessibility_tab_messaging
            }
        }

        tabDescription = context.getString(descriptionId)
        val iconColor = getIconColor(tabLayout, tabCount, contrastColor)
        // The messaging tab is index 3 for a non-manager and index 4 for a manager, and only that
        // tab gets the notification drawable, and only while messagesPending is true.
        val showIcon = (tabCount == 3 && !userIsManager && messagesEnabled) || (tabCount == 4 && messagesEnabled && userIsManager)

        val icon = when (showIcon && messagesPending) {
            true -> getMessagesWithNotificationIcon(resources, iconColor)
            else -> getIcon(resources, resourceId, iconColor)
        }

        tabLayout.getTabAt(tabCount)?.icon = icon
        tabLayout.getTabAt(tabCount)?.contentDescription = tabDescription
        tabCount += 1
    }
}

/**
 * Index 0 is manager and index 1 is messaging. The contrast colour comes from
 * parseContrastTextColor on R.color.primary rather than from the course theme.
 */
fun setTabsForManagerWithMessages(context: Context, resources: Resources, tabLayout: TabLayout, messagesPending: Boolean) {
    var tabIndex = 0
    while (tabIndex <= 1) {
        var tabIconId = 0
        var tabStringId = 0
        when (tabIndex) {
            0 -> {
                tabIconId = R.drawable.ic_manager
                tabStringId = R.string.accessibility_tab_manager
            }
            1 -> {
                tabIconId = R.drawable.ic_message
                tabStringId = R.string.accessibility_tab_messaging
            }
        }
        val tabAccessibilityDescription = context.getString(tabStringId)
        val iconColor = getIconColor(tabLayout, tabIndex, parseContrastTextColor(R.color.primary, context))
        val result = when {
            messagesPending && tabIndex == 1 -> getMessagesWithNotificationIcon(resources, iconColor)
            else -> getIcon(resources, tabIconId, iconColor)
        }
        tabLayout.getTabAt(tabIndex)?.icon = result
        tabLayout.getTabAt(tabIndex)?.contentDescription = tabAccessibilityDescription
        tabIndex += 1
    }
}
