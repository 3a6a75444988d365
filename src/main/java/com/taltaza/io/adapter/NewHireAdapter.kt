/*
 * Pages over a caller-supplied list of fragments, with titles taken from a parallel list; a null
 * title is shown as empty text.
 */
package com.taltaza.io.adapter

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.fragment.app.FragmentManager

class NewHireAdapter(fm: FragmentManager, context: Context, fragmentsList: ArrayList<Fragment>, fragmentsTitles: ArrayList<String?>) : FragmentPagerAdapter(fm) {
    val fragmentsList: ArrayList<Fragment>
    val context: Context
    val fragmentsTitles: ArrayList<String?>
    /**
     * The page count comes from the titles list, so fragmentsList must have at least as many
     * entries, or getItem throws an index error.
     */
    override fun getCount(): Int {
        return fragmentsTitles.size
    }

    override fun getItem(position: Int): Fragment {
        return fragmentsList[position]
    }

    override fun getPageTitle(position: Int): String {
        return fragmentsTitles[position]?:""
    }

    init {
        this.fragmentsList = fragmentsList
        this.fragmentsTitles = fragmentsTitles
        this.context = context
    }
}
