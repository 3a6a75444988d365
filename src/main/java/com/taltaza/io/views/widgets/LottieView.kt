package com.taltaza.io.views.widgets

import android.content.Context
import android.util.AttributeSet
import com.airbnb.lottie.LottieAnimationView

/**
 * Lottie animation used as a loader. The animation, looping and auto-play come from the layout's
 * lottie attributes; callers only show or hide it.
 */
class LottieView : LottieAnimationView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
}
