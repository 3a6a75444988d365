/*
 * Draws a row of equal rounded segments, one background segment per unit of the maximum and one
 * filled segment per unit of progress. Colors come first from XML attributes, then from the course
 * theme, then from hard-coded defaults, and setInteractionPage re-resolves them from the theme's
 * contrast color instead of its primary color. Segment width and gap are recomputed from the
 * padded width in onMeasure, onSizeChanged and setMax, and onDraw only reads those cached values.
 */
package com.taltaza.io.views.widgets

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import com.taltaza.io.R
import com.taltaza.io.getCourseTheme
import com.taltaza.io.models.getContrastColor
import com.taltaza.io.models.getPrimaryColor
import kotlin.math.min

/**
 * A progress view that supports segmented progress bar
 */
class SegmentProgressBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : View(context, attrs, defStyle) {

    /**
     * Kept with mDefStyleAttr so setInteractionPage can re-read the same styled attributes after
     * construction.
     */
    private var mAttrs: AttributeSet? = null
    /**
     * Non-null only when the layout XML set the color explicitly; setInteractionPage then keeps it
     * in place of any theme color.
     */
    private var xmlBackgroundColor: Int? = null
    private var xmlProgressBarColor: Int? = null

    private var mDefStyleAttr = -1
    private var mProgress = 0
    private var mMax = 100
    private var mContext: Context? = null
    private var isInteractionPage: Boolean = false
    private var defaultBackgroundColor = Color.parseColor("#DCE0E4")
    private var defaultProgressBarColor = Color.parseColor("#3D7EFE")
    protected var mRealWidth = 0f
    protected var mOffset = 0f
    /**
     * Width of one segment in pixels; it stays 0 until a measure, size change or setMax runs with
     * a positive maximum.
     */
    private var progressWith = 0f
    protected var mPaint = Paint()
    protected var mDefaultOffset = 10f
    /**
     * A 6 dp bar height converted to pixels, truncated by dp2px; at density 2 this is 12 px.
     */
    protected var mProgressBarHeight = dp2px(DEFAULT_HEIGHT_PROGRESS_BAR)

    init {
        initDefaultValues(context, attrs, defStyle)
        init()
    }

    private fun init() {

    }

    private fun initDefaultValues(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        mAttrs = attrs
        mDefStyleAttr = defStyleAttr
        val a: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.ProgressBar, defStyleAttr, defStyleAttr)
        // Styleable indices: 0 = max, 1 = progress, 2 = background color, 3 = progress bar color.
        if (a.hasValue(2)) xmlBackgroundColor = a.getColor(2, 0)
        if (a.hasValue(3)) xmlProgressBarColor = a.getColor(3, 0)
        mProgress = a.getInt(1, 0)
        mMax = a.getInt(0, 0)
        // isInteractionPage is still false while the constructor runs, so only the primary-color
        // branch is taken here.
        val primaryColor = if (!isInteractionPage) {
            val theme = context.getCourseTheme()
            theme?.getPrimaryColor(context, R.color.primary)
        } else {
            val theme = context.getCourseTheme()
            theme?.getContrastColor(context, R.color.primary)
        }
        defaultBackgroundColor = a.getColor(2, Color.parseColor("#80BFC5D2"))
        // Without a course theme the progress color keeps its hard-coded default unless XML
        // supplies index 3.
        if (primaryColor != null) {
            defaultProgressBarColor = a.getColor(3, primaryColor)
        }
        a.recycle()
    }

    private fun measureHeight(measureSpec: Int): Int {
        var result = 0
        val specMode = MeasureSpec.getMode(measureSpec)
        val specSize = MeasureSpec.getSize(measureSpec)
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize
        } else {
            // Without an exact height the view asks for the bar height plus vertical padding,
            // capped by the parent's limit under AT_MOST.
            result = paddingTop + paddingBottom + mProgressBarHeight
            if (specMode == MeasureSpec.AT_MOST) {
                result = min(result, specSize)
            }
        }
        return result
    }

    protected fun dp2px(dpVal: Int): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpVal.toFloat(), resources.displayMetrics)
                .toInt()
    }

    @Synchronized
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        mPaint.color = defaultBackgroundColor
        mPaint.style = Paint.Style.FILL
        mPaint.isAntiAlias = true
        // Background segments are drawn first so the progress segments paint over them.
        if (mMax > 0) {
            for (i in 0 until mMax) {
                canvas.drawRoundRect(progressWith + i * (progressWith + mOffset), 0f, i * (progressWith + mOffset), height.toFloat(),
                        mRadius, mRadius, mPaint)
            }
        }
        mPaint.color = defaultProgressBarColor
        if (mProgress > 0) {
            // Segment i spans i*(mOffset+progressWith) to that plus progressWith; with a 72 px
            // segment and 10 px gap, segment 2 covers 164 to 236.
            for (i in 0 until mProgress) {
                canvas.drawRoundRect(i * (mOffset + progressWith), 0f, progressWith + i * (mOffset + progressWith), height.toFloat(),
                        mRadius, mRadius, mPaint)
            }
        }
    }

    @Synchronized
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val measuredWidth = MeasureSpec.getSize(widthMeasureSpec)
        val measuredHeight = measureHeight(heightMeasureSpec)
        setMeasuredDimension(measuredWidth, measuredHeight)
        mRealWidth = (this.measuredWidth - paddingRight - paddingLeft).toFloat()
        if (mMax > 0) {
            // The gap is an eighth of an even share, capped at mDefaultOffset; for 400 px and 5
            // segments it is 400/5/8 = 10, leaving (400 - 4*10)/5 = 72 px per segment, while 100
            // segments give a 0.5 px gap and 3.505 px segments.
            mOffset = mRealWidth / mMax / 8
            if (mOffset > mDefaultOffset) {
                mOffset = mDefaultOffset
            }
            progressWith = (mRealWidth - (mMax - 1) * mOffset) / mMax
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        mRealWidth = (w - paddingRight - paddingLeft).toFloat()
        if (mMax > 0) {
            mOffset = mRealWidth / mMax / 8
            if (mOffset > mDefaultOffset) {
                mOffset = mDefaultOffset
            }
            progressWith = (mRealWidth - (mMax - 1) * mOffset) / mMax
        }
        invalidate()
    }

    fun setInteractionPage(isInteraction: Boolean) {
        this.isInteractionPage = isInteraction
        val a: TypedArray = context.obtainStyledAttributes(mAttrs, R.styleable.ProgressBar, mDefStyleAttr, mDefStyleAttr)
        val primaryColor = if (!isInteractionPage) {
            val theme = context.getCourseTheme()
            theme?.getPrimaryColor(context, R.color.primary)
        } else {
            val theme = context.getCourseTheme()
            theme?.getContrastColor(context, R.color.primary)
        }
        // An XML color wins; otherwise the styled value or the fallback is used, and the progress
        // color is left unchanged when no theme exists.
        defaultBackgroundColor = xmlBackgroundColor ?: a.getColor(2, Color.parseColor("#80BFC5D2"))
        if (primaryColor != null) {
            defaultProgressBarColor = xmlProgressBarColor ?: a.getColor(3, primaryColor)
        }
        a.recycle()
        invalidate()
    }

    fun setMax(max: Int) {
        mMax = max
        // Uses the last measured width, so before layout the segment width is 0 until
        // onSizeChanged recomputes it; a non-positive max leaves the previous geometry.
        if (max > 0) {
            mOffset = mRealWidth / max / 8
            if (mOffset > mDefaultOffset) {
                mOffset = mDefaultOffset
            }
            progressWith = (mRealWidth - (max - 1) * mOffset) / max
        }
        invalidate()
    }

    fun setProgress(progress: Int) {
        mProgress = progress
        invalidate()
    }

    companion object {
        private const val DEFAULT_HEIGHT_PROGRESS_BAR = 6
        /**
         * Corner radius in raw pixels, not converted from dp.
         */
        private const val mRadius = 30f
    }
}
