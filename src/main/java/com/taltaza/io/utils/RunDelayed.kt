package com.taltaza.io.utils

/**
 * Same as com.taltaza.io.util.runDelayed, under the package name one caller imports.
 */
fun runDelayed(delayMillis: Long, block: () -> Unit) {
    com.taltaza.io.util.runDelayed(delayMillis, block)
}
