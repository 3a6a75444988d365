package com.taltaza.io.views.widgets

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import com.taltaza.io.R
import com.taltaza.io.getCourseTheme
import com.taltaza.io.models.getContrastTextColor
import com.taltaza.io.util.adjustAlpha
import com.sccomponents.gauges.ScArcGauge

/**
 * A gauge view that colors the start of its progress and stroke with the contrast text color of the course theme.
 */
class SecondaryGauge : ScArcGauge {

    /**
     * Instantiates a new SecondaryGauge.
     *
     * @param context the context
     */
    constructor(context: Context?) : super(context)
    /**
     * Instantiates a new SecondaryGauge.
     *
     * @param context the context
     * @param attrs   the attrs
     */
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    /**
     * Instantiates a new SecondaryGauge.
     *
     * @param context  the context
     * @param attrs    the attrs
     * @param defStyle the def style
     */
    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int)
            : super(context, attrs, defStyle)

    /** {@inheritDoc} */
    override fun onDraw(canvas: Canvas?) {
        // Colors are read again on every draw, so a course theme change shows on the next redraw.
        // With no theme, the colors set earlier stay.
        val theme = this.context.getCourseTheme()
        if (theme != null) {
            // Only index 0 is replaced, so both color arrays must hold at least one color. The
            // stroke gets the same contrast color, made translucent by adjustAlpha.
            progressColors[0] = theme.getContrastTextColor(context, R.color.contrast)
            strokeColors[0] = theme.getContrastTextColor(context, R.color.contrast).adjustAlpha(48)
        }
        super.onDraw(canvas)
    }
}
