// Stand-in for DiscreteScrollView (com.yarolegovich.discretescrollview, not served here): a
// horizontal RecyclerView that snaps one item to the centre, reports the centred item to its
// item-changed listeners and lets an item transformer restyle the items while they scroll.
package com.yarolegovich.discretescrollview

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.yarolegovich.discretescrollview.transform.DiscreteScrollItemTransformer

open class DiscreteScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : RecyclerView(context, attrs, defStyle) {

    private val snapHelper = PagerSnapHelper()
    private val itemChangedListeners = mutableListOf<(ViewHolder?, Int) -> Unit>()
    private var itemTransformer: DiscreteScrollItemTransformer? = null
    private var currentPosition = NO_POSITION

    init {
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        snapHelper.attachToRecyclerView(this)
        addOnScrollListener(object : OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                applyItemTransformation()
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == SCROLL_STATE_IDLE) {
                    notifyCurrentItemIfChanged()
                }
            }
        })
    }

    fun setItemTransformer(transformer: DiscreteScrollItemTransformer) {
        itemTransformer = transformer
        applyItemTransformation()
    }

    /**
     * The listener gets the holder and adapter position of the centred item each time another
     * item settles in the centre.
     */
    fun addOnItemChangedListener(listener: (viewHolder: ViewHolder?, adapterPosition: Int) -> Unit) {
        itemChangedListeners.add(listener)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        applyItemTransformation()
        if (scrollState == SCROLL_STATE_IDLE) {
            notifyCurrentItemIfChanged()
        }
    }

    private fun notifyCurrentItemIfChanged() {
        val centreView = snapHelper.findSnapView(layoutManager) ?: return
        val position = getChildAdapterPosition(centreView)
        if (position == NO_POSITION || position == currentPosition) return
        currentPosition = position
        val holder = getChildViewHolder(centreView)
        itemChangedListeners.toList().forEach { it(holder, position) }
    }

    /**
     * Each item gets its distance from the centre in item widths, from -1 (left) to 1 (right).
     */
    private fun applyItemTransformation() {
        val transformer = itemTransformer ?: return
        val centre = width / 2f
        for (index in 0 until childCount) {
            val child = getChildAt(index)
            val childCentre = (child.left + child.right) / 2f
            val position = ((childCentre - centre) / child.width.coerceAtLeast(1)).coerceIn(-1f, 1f)
            transformer.transformItem(child, position)
        }
    }
}
