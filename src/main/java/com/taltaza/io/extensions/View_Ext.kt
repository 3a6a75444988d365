package com.taltaza.io.extensions

import android.animation.ObjectAnimator
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar

/**
 * Sets the layout gravity inside the parent; parents without a gravity parameter are left as they
 * are.
 */
fun View.align(gravity: Int) {
    when (val params = layoutParams) {
        is FrameLayout.LayoutParams -> params.gravity = gravity
        is LinearLayout.LayoutParams -> params.gravity = gravity
        else -> return
    }
    layoutParams = layoutParams
}

/**
 * Animates from the current progress to the given one.
 */
fun ProgressBar.animateTo(progress: Int, duration: Long = 400L) {
    val animator = ObjectAnimator.ofInt(this, "progress", this.progress, progress)
    animator.duration = duration
    animator.interpolator = DecelerateInterpolator()
    animator.start()
}

/**
 * The direct children, in layout order.
 */
fun getViews(viewGroup: ViewGroup): List<View> {
    return (0 until viewGroup.childCount).map { viewGroup.getChildAt(it) }
}
