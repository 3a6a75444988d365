/*
 * Two view animation helpers: ShowHideView fades and slides a view with a ViewPropertyAnimator,
 * which starts on its own, while animate only builds and configures a SpringAnimation that the
 * caller must start.
 */
package com.taltaza.io.util

import android.content.Context
import android.view.View
import android.view.animation.DecelerateInterpolator
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation

fun ShowHideView(
    view: View,
    duration: Long,
    fromAlpha: Float,
    toAlpha: Float,
    translatationY: Float
) {
    // The view is made visible before the fade, so a hidden view can fade in; it stays VISIBLE
    // even when toAlpha is 0.
    view.visibility = View.VISIBLE
    view.alpha = fromAlpha

    view.animate().alpha(toAlpha)
        .setInterpolator(DecelerateInterpolator(0.8F))
        .translationY(translatationY)
        .setDuration(duration)

}

fun animate(
    ctx: Context,
    view: View?,
    toValue: Float,
    damping: Float,
    stiffness: Float,
    animationType: DynamicAnimation.ViewProperty
): SpringAnimation {


    if (view == null) {
        // A null view gets a throwaway View, so callers always receive a non-null animation.
        return SpringAnimation(View(ctx), animationType, toValue)
    } else {
        if (view.visibility == View.INVISIBLE) {
            view.visibility = View.VISIBLE
        }

        val animation: SpringAnimation = SpringAnimation(view, animationType, toValue)
        animation.spring.setDampingRatio(damping)
        animation.spring.setStiffness(stiffness)

        return animation
    }
}
