/*
 * Orders values by HrFormProgress.progress, highest first; an element that is not an
 * HrFormProgress makes the cast throw.
 */
package com.taltaza.io.views.fragments

import com.taltaza.io.viewmodel.HrFormProgress

class HrFormProgressDescendingComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues((o2 as HrFormProgress).progress, (o1 as HrFormProgress).progress)
    }
}
