package com.taltaza.io.views.widgets

import android.animation.ObjectAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.animation.DecelerateInterpolator
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import com.taltaza.io.R

/**
 * Horizontal bar for the password strength. The score (0 to 5) arrives multiplied by 100; a full
 * score is shown in the success color, anything less in the error color.
 */
class PasswordProgressbar : ProgressBar {

    constructor(context: Context) : super(context, null, android.R.attr.progressBarStyleHorizontal) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs, android.R.attr.progressBarStyleHorizontal) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    private fun init() {
        isIndeterminate = false
        max = MAX_PROGRESS
    }

    fun animateTo(progress: Int) {
        val target = progress.coerceIn(0, MAX_PROGRESS)
        val color = if (target >= MAX_PROGRESS) R.color.success else R.color.error_red
        progressTintList = ColorStateList.valueOf(ContextCompat.getColor(context, color))
        ObjectAnimator.ofInt(this, "progress", getProgress(), target).apply {
            duration = ANIMATION_DURATION
            interpolator = DecelerateInterpolator()
            start()
        }
    }

    companion object {
        private const val MAX_PROGRESS = 500
        private const val ANIMATION_DURATION = 300L
    }
}
