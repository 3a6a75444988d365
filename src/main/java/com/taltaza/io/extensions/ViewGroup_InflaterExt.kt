/*
 * Gives a ViewGroup's direct children Kotlin collection-style access: a lazy sequence, an
 * iterable, indexing, plus and minus operators, a membership test, indexed loops and a flattening
 * of nested groups into leaf views. asSequence stops at the first null from getChildAt, while
 * children and the forEach helpers are bounded by childCount. The views and viewsRecursive lists
 * are built from asSequence. inflate creates a view from a layout resource using this group for
 * layout params without attaching it.
 */
package com.taltaza.io.extensions

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

fun ViewGroup.asSequence(): Sequence<View> {
	return object : Sequence<View> {
		override fun iterator(): Iterator<View> {
			return object : Iterator<View> {
				private var position: Int = 0
				/**
				 * Holds the child fetched by hasNext until next hands it out, so repeated hasNext
				 * calls do not skip children.
				 */
				private var nextValue: View? = null
				/**
				 * Once set, hasNext stops calling getChildAt for good.
				 */
				private var done: Boolean = false
				
				// Walks the children until getChildAt returns null
				override fun hasNext(): Boolean {
					if (nextValue == null && !done) {
						nextValue = getChildAt(position)
						position++
						if (nextValue == null) done = true
					}
					return nextValue != null
				}
				
				override fun next(): View {
					if (!hasNext()) {
						throw NoSuchElementException()
					}
					val answer: View? = nextValue
					// Clearing the buffer makes the following hasNext fetch the next position.
					nextValue = null
					return answer!!
				}
			}
		}
	}
}

fun ViewGroup.children(): Iterable<View> {
	return object : Iterable<View> {
		override fun iterator(): Iterator<View> {
			return object : Iterator<View> {
				var index: Int = 0
				override fun hasNext(): Boolean {
					// childCount is read on every call, so adding or removing children
					// mid-iteration moves the end point.
					return index < childCount
				}
				
				override fun next(): View {
					return getChildAt(index++)
				}
			}
		}
	}
}

operator fun ViewGroup.get( i: Int ): View? {
	return getChildAt(i)
}

inline val ViewGroup.views
	get() = asSequence().toList()

operator fun ViewGroup.plusAssign( child: View ) {
	addView( child )
}

operator fun ViewGroup.minusAssign( child: View ) {
	removeView( child )
}

val ViewGroup.viewsRecursive: List<View>
	get() = views.flatMap {
		if (it is ViewGroup) {
			it.viewsRecursive
		}
		else {
			listOf(it)
		}
	}

operator fun ViewGroup.contains( child: View ): Boolean {
	return indexOfChild(child) != -1
}

inline fun ViewGroup.forEach( action: ( View ) -> Unit ) {
	// Count is taken once, so the loop runs for indices 0 to count-1 even if children change.
	val count = childCount
	
	if (count > 0) {
		var i = 0
		while (true) {
			action(getChildAt(i))
			i++
			if (i >= count) break
		}
	}
}

inline fun ViewGroup.forEachIndexed(action: (Int, View) -> Unit) {
	val count = childCount
	
	if (count > 0) {
		var i = 0
		while (true) {
			action(i, getChildAt(i))
			i++
			if (i >= count) break
		}
	}
}

/**
 * Returns null when the group has no children.
 */
fun ViewGroup.first(): View? {
	return getChildAt(0)
}

fun ViewGroup.inflate(layoutRes: Int): View {
	return LayoutInflater.from(context).inflate(layoutRes, this, false)
}
