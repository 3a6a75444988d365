// Stand-in for the CanHub cropper's CropImage (com.canhub.cropper 3.x, not served here): starts
// CropImageActivity for a result under CROP_IMAGE_ACTIVITY_REQUEST_CODE and reads that result.
package com.canhub.cropper

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.fragment.app.Fragment

object CropImage {
    const val CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203

    internal const val EXTRA_SOURCE_URI = "CROP_IMAGE_EXTRA_SOURCE"
    internal const val EXTRA_GUIDELINES = "CROP_IMAGE_EXTRA_GUIDELINES"
    internal const val EXTRA_RESULT_URI = "CROP_IMAGE_EXTRA_RESULT"
    internal const val EXTRA_ERROR = "CROP_IMAGE_EXTRA_ERROR"

    /**
     * Without a uri the cropper first lets the user pick an image.
     */
    fun activity(uri: Uri? = null): ActivityBuilder = ActivityBuilder(uri)

    /**
     * The result carried by the data of onActivityResult, or null when there is none (e.g. the
     * crop was cancelled).
     */
    fun getActivityResult(data: Intent?): ActivityResult? {
        data ?: return null
        @Suppress("DEPRECATION")
        val uri = data.getParcelableExtra<Uri>(EXTRA_RESULT_URI)
        val error = data.getStringExtra(EXTRA_ERROR)?.let { Exception(it) }
        if (uri == null && error == null) return null
        return ActivityResult(uri, error)
    }

    /**
     * True when the manifest asks for CAMERA and it is not granted yet.
     */
    fun isExplicitCameraPermissionRequired(context: Context): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                hasPermissionInManifest(context, Manifest.permission.CAMERA) &&
                context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
    }

    fun hasPermissionInManifest(context: Context, permissionName: String): Boolean {
        return try {
            @Suppress("DEPRECATION")
            val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
            info.requestedPermissions?.contains(permissionName) == true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    class ActivityBuilder internal constructor(private val source: Uri?) {
        private var guidelines = CropImageView.Guidelines.ON_TOUCH

        fun setGuidelines(guidelines: CropImageView.Guidelines): ActivityBuilder {
            this.guidelines = guidelines
            return this
        }

        fun start(activity: Activity) {
            activity.startActivityForResult(intent(activity), CROP_IMAGE_ACTIVITY_REQUEST_CODE)
        }

        /**
         * The result goes to the fragment's onActivityResult.
         */
        @Suppress("DEPRECATION")
        fun start(context: Context, fragment: Fragment) {
            fragment.startActivityForResult(intent(context), CROP_IMAGE_ACTIVITY_REQUEST_CODE)
        }

        private fun intent(context: Context): Intent = cropIntent(context, source, guidelines)
    }

    internal fun cropIntent(context: Context, source: Uri?, guidelines: CropImageView.Guidelines): Intent {
        return Intent(context, CropImageActivity::class.java)
            .putExtra(EXTRA_SOURCE_URI, source)
            .putExtra(EXTRA_GUIDELINES, guidelines.name)
    }

    class ActivityResult(uriContent: Uri?, error: Exception?) : CropImageView.CropResult(uriContent, error)
}
