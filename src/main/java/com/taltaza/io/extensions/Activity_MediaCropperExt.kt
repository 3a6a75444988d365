package com.taltaza.io.extensions

import android.app.Activity
import android.net.Uri
import com.canhub.cropper.CropImage
import com.canhub.cropper.CropImageView

/**
 * Opens the cropper, which first lets the user pick an image. The result comes back to the
 * activity under CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
 */
fun Activity.openMediaCropper() {
    CropImage.activity()
        .setGuidelines(CropImageView.Guidelines.ON_TOUCH)
        .start(this)
}

@JvmName("openMediaCropperFor")
fun openMediaCropper(activity: Activity) {
    activity.openMediaCropper()
}

/**
 * Opens the cropper on an image that was already picked.
 */
fun Activity.openMediaCropperWithUri(uri: Uri) {
    CropImage.activity(uri)
        .setGuidelines(CropImageView.Guidelines.ON_TOUCH)
        .start(this)
}

@JvmName("openMediaCropperWithUriFor")
fun openMediaCropperWithUri(activity: Activity, uri: Uri) {
    activity.openMediaCropperWithUri(uri)
}
