/*
 * afterMeasured runs f once, after a layout pass gives the view a positive width and height.
 */
package com.taltaza.io.extensions

import android.view.View
import android.view.ViewTreeObserver

fun <T: View> T.afterMeasured( f: T.() -> Unit ) {
	viewTreeObserver.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener {
		override fun onGlobalLayout() {
			// Passes leaving a zero size keep listening.
			if (measuredWidth > 0 && measuredHeight > 0) {
				viewTreeObserver.removeOnGlobalLayoutListener(this)
				
				f()
			}
		}
	})
}
