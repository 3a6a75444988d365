/*
 * Loads a layout animation resource into a RecyclerView and replays it; notifying the adapter
 * forces the relayout that the scheduled animation plays on.
 */
package com.taltaza.io.util

import android.view.animation.AnimationUtils
import androidx.recyclerview.widget.RecyclerView

fun runLayoutAnimation(recyclerView: RecyclerView, animID: Int) {
    val controller = AnimationUtils.loadLayoutAnimation(recyclerView.context, animID)

    recyclerView.layoutAnimation = controller
    recyclerView.adapter?.notifyDataSetChanged()
    recyclerView.scheduleLayoutAnimation()
}
