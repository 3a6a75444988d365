package com.taltaza.io.permissions

/**
 * Result of a runtime permission request; both callbacks do nothing unless overridden.
 */
interface PermissionListener {
    fun permissionGranted() {}

    fun permissionDenied() {}
}
