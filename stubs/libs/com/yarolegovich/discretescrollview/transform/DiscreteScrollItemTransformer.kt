// Stand-in for DiscreteScrollView's item transformer interface
// (com.yarolegovich.discretescrollview.transform, not served here).
package com.yarolegovich.discretescrollview.transform

import android.view.View

interface DiscreteScrollItemTransformer {
    /**
     * position is the item's distance from the centre: 0 centred, -1 one item left, 1 one right.
     */
    fun transformItem(item: View, position: Float)
}
