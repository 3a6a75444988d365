// Stand-in for Anko Commons' toast helper (org.jetbrains.anko, not served here): shows a short
// framework Toast with the given text.
package org.jetbrains.anko

import android.content.Context
import android.widget.Toast

fun Context.toast(message: CharSequence): Toast =
    Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }
