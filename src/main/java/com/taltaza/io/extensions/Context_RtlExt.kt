package com.taltaza.io.extensions

import android.content.Context
import android.view.View
import androidx.fragment.app.Fragment

/**
 * Follows the layout direction of the configuration, so the app language decides it.
 */
fun Context.isPhoneRtl(): Boolean {
    return resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
}

val Context.isPhoneRtl: Boolean
    @JvmName("isPhoneRtlValue")
    get() = isPhoneRtl()

/**
 * A fragment without a context is never RTL.
 */
fun Fragment.isPhoneRtl(): Boolean {
    return context?.isPhoneRtl() ?: false
}

@JvmName("isPhoneRtlOf")
fun isPhoneRtl(context: Context): Boolean = context.isPhoneRtl()

@JvmName("isPhoneRtlOf")
fun isPhoneRtl(fragment: Fragment): Boolean = fragment.isPhoneRtl()
