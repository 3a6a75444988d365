package com.taltaza.io.extensions

/**
 * Function forms of the dpiTopx and pxTodp properties in VIew_DP.kt.
 */
fun Int.getDpiTopx(): Int = this.dpiTopx

fun Float.getDpiTopx(): Float = this.dpiTopx

@JvmName("dpToPx")
fun getDpiTopx(dp: Int): Int = dp.dpiTopx

@JvmName("dpToPx")
fun getDpiTopx(dp: Float): Float = dp.dpiTopx

fun Int.getPxTodp(): Int = this.pxTodp

fun Float.getPxTodp(): Float = this.pxTodp

@JvmName("pxToDp")
fun getPxTodp(px: Int): Int = px.pxTodp
