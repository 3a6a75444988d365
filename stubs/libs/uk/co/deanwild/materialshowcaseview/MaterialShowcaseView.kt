// Stand-in for MaterialShowcaseView (uk.co.deanwild.materialshowcaseview, not served here): a
// tutorial overlay over the whole window that dims everything but its target view (cut out as a
// circle or a rectangle) and shows a text with a dismiss button and an optional skip button.
// Shown-once records live in the SharedPreferences file PREFS_NAME; resetAll clears them.
package uk.co.deanwild.materialshowcaseview

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

@SuppressLint("ViewConstructor")
class MaterialShowcaseView private constructor(private val activity: Activity) : FrameLayout(activity) {

    private var target: View? = null
    private var contentText: CharSequence = ""
    private var dismissText: CharSequence? = null
    private var skipText: CharSequence? = null
    private var dismissTextColor = Color.WHITE
    private var maskColour = Color.argb(220, 0, 0, 0)
    private var rectangleShape = false
    private var renderOverNavigationBar = false

    private val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val maskPath = Path()
    private val targetBounds = Rect()
    private val ownLocation = IntArray(2)

    /** Told whether the user skipped the rest (true) or dismissed this item (false). */
    internal var onHidden: ((skipped: Boolean) -> Unit)? = null

    init {
        setWillNotDraw(false)
        isClickable = true
    }

    private fun buildContent() {
        val padding = (16 * resources.displayMetrics.density).toInt()
        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }
        column.addView(TextView(context).apply {
            text = contentText
            setTextColor(Color.WHITE)
        })
        dismissText?.let { label ->
            column.addView(TextView(context).apply {
                text = label
                setTextColor(dismissTextColor)
                setPadding(0, padding, 0, 0)
                setOnClickListener { hide(false) }
            })
        }
        skipText?.let { label ->
            column.addView(TextView(context).apply {
                text = label
                setTextColor(Color.WHITE)
                setPadding(0, padding, 0, 0)
                setOnClickListener { hide(true) }
            })
        }
        // The text column always sits at the bottom in this stub, while the library places it
        // above or below the target, depending on where the target lies on screen.
        addView(column, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        if (dismissText == null) {
            setOnClickListener { hide(false) }
        }
    }

    /**
     * Puts the overlay over the activity's window.
     */
    internal fun show() {
        val root = activity.window.decorView as ViewGroup
        if (!renderOverNavigationBar) {
            fitsSystemWindows = true
        }
        // The overlay appears at once in this stub, while the library fades it in by default.
        root.addView(this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    private fun hide(skipped: Boolean) {
        (parent as? ViewGroup)?.removeView(this)
        onHidden?.invoke(skipped)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        maskPath.reset()
        maskPath.fillType = Path.FillType.EVEN_ODD
        maskPath.addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
        target?.let { view ->
            if (view.isShown && view.getGlobalVisibleRect(targetBounds)) {
                getLocationOnScreen(ownLocation)
                val screen = IntArray(2)
                view.getLocationOnScreen(screen)
                val left = (screen[0] - ownLocation[0]).toFloat()
                val top = (screen[1] - ownLocation[1]).toFloat()
                val right = left + view.width
                val bottom = top + view.height
                if (rectangleShape) {
                    maskPath.addRect(left, top, right, bottom, Path.Direction.CW)
                } else {
                    val radius = Math.max(view.width, view.height) / 2f + 8 * resources.displayMetrics.density
                    maskPath.addCircle((left + right) / 2f, (top + bottom) / 2f, radius, Path.Direction.CW)
                }
            }
        }
        maskPaint.color = maskColour
        canvas.drawPath(maskPath, maskPaint)
    }

    class Builder(private val activity: Activity) {
        private val view = MaterialShowcaseView(activity)

        fun setTarget(target: View) = apply { view.target = target }

        fun setContentText(text: CharSequence) = apply { view.contentText = text }

        fun setDismissText(text: CharSequence) = apply { view.dismissText = text }

        fun setSkipText(text: CharSequence) = apply { view.skipText = text }

        fun setDismissTextColor(color: Int) = apply { view.dismissTextColor = color }

        fun setMaskColour(color: Int) = apply { view.maskColour = color }

        fun renderOverNavigationBar() = apply { view.renderOverNavigationBar = true }

        fun withRectangleShape() = apply { view.rectangleShape = true }

        fun withCircleShape() = apply { view.rectangleShape = false }

        fun build(): MaterialShowcaseView {
            view.buildContent()
            return view
        }
    }

    companion object {
        internal const val PREFS_NAME = "material_showcaseview_prefs"

        /**
         * Forgets every sequence shown so far, so all tutorials show again.
         */
        fun resetAll(context: Context) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply()
        }
    }
}
