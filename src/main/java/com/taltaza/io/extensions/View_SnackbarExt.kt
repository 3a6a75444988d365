/*
 * Builds and shows Snackbars coloured from the current course theme. getSnackbar creates one on
 * viewHost and, when a theme exists, sets the background, message and action colours from it and
 * can put an icon at the start of the message. Without a theme, only the message and action text
 * turn white. View.snack builds one from the view's own context and shows it, logging any
 * exception instead of throwing.
 */
package com.taltaza.io.extensions

import android.content.Context
import android.content.res.ColorStateList
import android.text.SpannableStringBuilder
import android.util.Log
import android.view.View
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

import com.taltaza.io.R
import com.taltaza.io.getGraph
import com.taltaza.io.models.getContrastColor
import com.taltaza.io.models.getPrimaryColor
import com.taltaza.io.models.getPrimaryContrastColor
import com.taltaza.io.util.atLeastAPI
import com.google.android.material.snackbar.Snackbar

fun getSnackbar( context: Context, viewHost: View, message: String, length: Int = Snackbar.LENGTH_LONG, @DrawableRes iconId: Int? = null ): Snackbar {
	val snack = Snackbar.make( viewHost, SpannableStringBuilder( message ), length )
	// May be null if the view lacks this id, which is why the colour calls use safe calls.
	val textView = snack.view.findViewById<TextView>( R.id.snackbar_text )
	
	// Null when there is no course or it has no theme, which selects the white-text branch.
	val theme = getGraph( context ).userPrefs.course?.theme
	
	if (theme != null) {
		snack.view.setBackgroundColor(theme.getPrimaryColor(context, R.color.primary))
		textView?.setTextColor(theme.getPrimaryContrastColor(context, R.color.primary))
		
		snack.setActionTextColor(theme.getPrimaryContrastColor(context, R.color.primary))
		
		// The icon is only applied in the themed branch; with no theme iconId is ignored.
		iconId?.let {
			textView.setCompoundDrawablesWithIntrinsicBounds(it, 0, 0, 0)
			textView.compoundDrawablePadding = context.resources.getDimensionPixelOffset( R.dimen.snackbar_icon_padding)
			
			// The icon is tinted with the contrast colour, not the text colour; below API 23 it
			// keeps its own colours.
			if (atLeastAPI( 23 )) textView.compoundDrawableTintList = ColorStateList.valueOf(theme.getContrastColor(context, R.color.contrast))
		}
	} else {
		textView?.setTextColor(ContextCompat.getColor(context, R.color.white))
		snack.setActionTextColor(ContextCompat.getColor(context, R.color.white))
	}
	
	return snack
}

fun View.snack( message: String, length: Int = Snackbar.LENGTH_LONG, @DrawableRes iconId: Int? = null  ) {
	try {
		getSnackbar(this.context, this, message, length, iconId).show()
	}
	catch ( ex: Exception ) {
		Log.e("Snackbar", ex.localizedMessage ?: ex.toString())
	}
}
