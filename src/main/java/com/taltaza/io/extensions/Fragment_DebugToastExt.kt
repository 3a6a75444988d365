package com.taltaza.io.extensions

import android.widget.Toast
import androidx.fragment.app.Fragment
import com.taltaza.io.BuildConfig

/**
 * Shown in debug builds only, and only while the fragment has a context.
 */
fun debugToast(fragment: Fragment, message: String) {
    if (!BuildConfig.DEBUG) return
    val context = fragment.context ?: return
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}
