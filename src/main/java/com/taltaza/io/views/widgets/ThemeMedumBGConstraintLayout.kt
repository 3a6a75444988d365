package com.taltaza.io.views.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import com.taltaza.io.R
import com.taltaza.io.getCourseTheme
import com.taltaza.io.models.getSecondaryColor
import com.taltaza.io.models.getSecondaryContrastColor
import com.taltaza.io.util.adjustAlpha

/**
 * A custom constraint layout that uses the theme's secondary color as background and applies the secondary contrast color to its child views that are instances of TextView.
 */
class ThemeMedumBGConstraintLayout : ConstraintLayout {
    /**
     * Instantiates a new ThemeMedumBGConstraintLayout.
     *
     * @param context the context
     */
    constructor(context: Context) : super(context)

    /**
     * Instantiates a new ThemeMedumBGConstraintLayout.
     *
     * @param context the context
     * @param attrs   the attrs
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Instantiates a new ThemeMedumBGConstraintLayout.
     *
     * @param context  the context
     * @param attrs    the attrs
     * @param defStyle the def style
     */
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int)
            : super(context, attrs, defStyle)

    /** {@inheritDoc} */
    override fun dispatchDraw(canvas: Canvas?) {
        val theme = this.context.getCourseTheme()
        if (theme != null) {
            // Only direct children are checked. Children that are not TextViews map to null and
            // are skipped, so nested text keeps its color.
            children.map {
                it as? TextView
            }.forEach {
                // Colors are set before super.dispatchDraw so the children draw with them in this
                // same pass. The fallback resource here is welcomeBg.
                it?.setTextColor(
                    theme.getSecondaryContrastColor(
                        context,
                        R.color.welcomeBg
                    )
                )
            }
        }
        super.dispatchDraw(canvas)
    }

    override fun onDraw(canvas: Canvas?) {
        val theme = this.context.getCourseTheme()
        if (theme != null) {
            // The background is replaced on every draw with the theme's secondary color passed
            // through adjustAlpha. Without a theme, the existing background stays.
            background =
                ColorDrawable(
                    theme.getSecondaryColor(context, R.color.welcomeBg)
                        .adjustAlpha(255)
                )
        }
        super.onDraw(canvas)
    }
}
