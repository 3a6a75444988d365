// Stand-in for KotlinPermissions' PermissionCallBack (io.vrinda.kotlinpermissions, not served
// here): the answer to a runtime permission request made through PermissionsActivity.
package io.vrinda.kotlinpermissions

interface PermissionCallBack {
    fun permissionGranted() {}

    fun permissionDenied() {}
}
