package com.taltaza.io.views.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import com.taltaza.io.R
import com.taltaza.io.getCourseTheme
import com.taltaza.io.models.getSecondaryColor
import com.taltaza.io.models.getSecondaryContrastColor

/**
 * A custom linear layout that uses the theme's secondary color as background and applies the secondary contrast color to its child views that are instances of TextView.
 */
class ThemeMedumBGLinearLayout : LinearLayout {
    /**
     * Instantiates a new ThemeMedumBGLinearLayout.
     *
     * @param context the context
     */
    constructor(context: Context?) : super(context)
    /**
     * Instantiates a new ThemeMedumBGLinearLayout.
     *
     * @param context the context
     * @param attrs   the attrs
     */
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    /**
     * Instantiates a new ThemeMedumBGLinearLayout.
     *
     * @param context  the context
     * @param attrs    the attrs
     * @param defStyle the def style
     */
    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int)
            : super(context, attrs, defStyle)

    /** {@inheritDoc} */
    override fun dispatchDraw(canvas: Canvas?) {
        val theme = this.context.getCourseTheme()
        if (theme != null) {
            // Only direct TextView children are recolored. Other views become null and are skipped
            // by the safe call.
            children.map {
                it as? TextView
            }.forEach {
                // This is set before super.dispatchDraw so the children draw with the new color in
                // this pass. The fallback color resource is primary.
                it?.setTextColor(
                    theme.getSecondaryContrastColor(
                        context,
                        R.color.primary
                    )
                )
            }
        }
        super.dispatchDraw(canvas)
    }

    override fun onDraw(canvas: Canvas?) {
        val theme = this.context.getCourseTheme()
        if (theme != null) {
            // A new ColorDrawable is installed on each draw. With no course theme, the background
            // set in layout or code is kept.
            background =
                ColorDrawable(theme.getSecondaryColor(context, R.color.primary))
        }
        super.onDraw(canvas)
    }
}
