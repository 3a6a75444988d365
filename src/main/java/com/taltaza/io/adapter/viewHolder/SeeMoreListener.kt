/*
 * Callback for a see-more tap, with no arguments.
 */
package com.taltaza.io.adapter.viewHolder

interface SeeMoreListener {
    fun onClickSeeMore()
}
