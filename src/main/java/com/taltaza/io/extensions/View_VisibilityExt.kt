/*
 * Gives views press feedback and show/hide transitions. pushedIn shrinks a view to 95% and
 * pushedOut restores 100%, animated or at once. visible fades alpha up and sets VISIBLE as the
 * fade starts. invisible and gone fade alpha to 0 through the shared hide and set the visibility
 * only when the fade ends. The OrGone and OrInvisible variants do nothing when given null.
 */
package com.taltaza.io.extensions

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator

fun View.pushedIn(animate: Boolean = true) {
	if (animate) {
		// Press-in runs 160 ms accelerating, release runs 120 ms decelerating.
		animate().setInterpolator(AccelerateInterpolator()).scaleY(0.95f).setDuration(160)
		animate().setInterpolator(AccelerateInterpolator()).scaleX(0.95f).setDuration(160).setListener(object : AnimatorListenerAdapter() {
			override fun onAnimationStart(animation: Animator) {
				super.onAnimationStart(animation)
				
			}
		})
	}
	else {
		scaleX = 0.95f
		scaleY = 0.95f
	}
}

fun View.pushedOut(animate: Boolean = true) {
	if (animate) {
		animate().setInterpolator(DecelerateInterpolator()).scaleY(1.0f).setDuration(120)
		animate().setInterpolator(DecelerateInterpolator()).scaleX(1.0f).setDuration(120).setListener(object : AnimatorListenerAdapter() {
			override fun onAnimationStart(animation: Animator) {
				super.onAnimationStart(animation)
				
			}
		})
	}
	else {
		scaleX = 1.0f
		scaleY = 1.0f
	}
}

fun View.visible(animate: Boolean = true, alpha: Float = 1f) {
	if (animate) {
		// Both visible and hide set the animator's listener, so the latest call decides which
		// visibility change fires.
		this.animate()
			.alpha(alpha).setDuration(250)
			.setListener(object : AnimatorListenerAdapter() {
				override fun onAnimationStart(animation: Animator) {
					super.onAnimationStart(animation)
					// Setting VISIBLE at the start lets the fade be seen; alpha is the target,
					// e.g. 0.5f for half-transparent.
					this@visible.visibility = View.VISIBLE
				}
			})
	}
	else {
		// Alpha is left as it is here; only visibility changes.
		this.visibility = View.VISIBLE
	}
}

fun View.visibleOrInvisible(show: Boolean?, animate: Boolean = true) {
	show?.let {
		if (it) visible( animate )
		else invisible(animate)
	}
}

fun View.visibleOrGone(show: Boolean?, animate: Boolean = true) {
	show?.let {
		if (it) visible( animate )
		else gone(animate)
	}
}

fun View.invisible(animate: Boolean = true) {
	hide(View.INVISIBLE, animate)
}

fun View.gone(animate: Boolean = true) {
	hide(View.GONE, animate)
}

/**
 * hidingStrategy is the visibility applied at the end: View.INVISIBLE keeps layout space,
 * View.GONE releases it.
 */
private fun View.hide(hidingStrategy: Int, animate: Boolean = true) {
	if (animate) {
		this.animate()
			.alpha(0f)
			.setDuration(250)
			.setListener(object : AnimatorListenerAdapter() {
				override fun onAnimationEnd(animation: Animator) {
					super.onAnimationEnd(animation)
					// Applied only at the end so the view stays visible while its alpha falls.
					this@hide.visibility = hidingStrategy
				}
			})
	}
	else {
		this.visibility = hidingStrategy
	}
}
