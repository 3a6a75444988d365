package com.taltaza.io.views.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.taltaza.io.R
import com.taltaza.io.getCourseTheme
import com.taltaza.io.models.getContrastTextColor

/**
 * A custom image view that tints its image with the contrast text color of the course theme.
 */
class SecondaryIcons : AppCompatImageView {

    /**
     * Instantiates a new SecondaryIcons.
     *
     * @param context the context
     */
    constructor(context: Context) : super(context)

    /**
     * Instantiates a new SecondaryIcons.
     *
     * @param context the context
     * @param attrs   the attrs
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Instantiates a new SecondaryIcons.
     *
     * @param context  the context
     * @param attrs    the attrs
     * @param defStyle the def style
     */
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int)
            : super(context, attrs, defStyle)

    /** {@inheritDoc} */
    override fun onDraw(canvas: Canvas?) {
        // Tint the drawable with the theme's contrast text color.
        val theme = this.context.getCourseTheme()
        // With no course theme, any filter set by an earlier draw stays in place.
        if (theme != null) {
            // SRC_IN keeps the drawable's alpha shape and replaces its colors, so the icon is
            // drawn in the contrast color. It is set before super.onDraw so this frame uses it.
            this.drawable?.setColorFilter(
                theme.getContrastTextColor(context, R.color.contrast),
                PorterDuff.Mode.SRC_IN
            )
        }
        super.onDraw(canvas)
    }
}
