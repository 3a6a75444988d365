package com.taltaza.io.helpers

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MediaHelper {

    fun getOutputMediaFileUri(type: Int): Uri {
        val mediaFile = getOutputMediaFile(type) ?: return Uri.EMPTY
        return Uri.fromFile(mediaFile)
    }

    companion object {
        /**
         * Mutable and empty by default. While it is empty, files go straight into the public
         * Pictures directory and the log tag is empty.
         */
        var IMAGE_DIRECTORY_NAME = ""

        /**
         * returning image / video
         */
        private fun getOutputMediaFile(type: Int): File? {

            // External sdcard location
            val mediaStorageDir = File(
                    Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES),
                    IMAGE_DIRECTORY_NAME)

            // Create the storage directory if it does not exist
            if (!mediaStorageDir.exists()) {
                // Returns null when the directory cannot be created.
                if (!mediaStorageDir.mkdirs()) {
                    Log.d(IMAGE_DIRECTORY_NAME, "Oops! Failed create "
                            + IMAGE_DIRECTORY_NAME + " directory")
                    return null
                }
            }

            // Create a media file name
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss",
                    Locale.getDefault()).format(Date())
            // Names follow IMG_yyyyMMdd_HHmmss.jpg. Because of one-second resolution, two calls
            // within the same second produce the same file.
            var mediaFile: File?
            // type 1 is an image, type 3 a video
            if (type == 1) {
                mediaFile = File(mediaStorageDir.path + File.separator
                        + "IMG_" + timeStamp + ".jpg")
            } else if (type == 3) {
                mediaFile = File(mediaStorageDir.path + File.separator
                        + "VID_" + timeStamp + ".mp4")
            } else {
                // Any type other than 1 or 3 yields null.
                return null
            }

            return mediaFile
        }

        /**
         * Create the intents to select the source to get camera input.
         * @param context - Context to use
         * @param packageManager - use to query the available intents for image capture
         * @param mimeType - image or video - what mime-type to capture
         * @return - list of camera capture intents
         */
        fun getCameraIntents(context: Context, packageManager: PackageManager, mimeType: String): List<Intent> {
            val allIntents = ArrayList<Intent>()

            // Determine Uri of camera image to save.
            var outputFileUri: Uri? = null
            val intent: Intent
            // Only the exact string "image" selects image capture. Any other value asks for video
            // capture without EXTRA_OUTPUT.
            if (mimeType == "image") {
                outputFileUri = getCaptureMediaOutputUri(context, mimeType)
                intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            } else {
                intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
            }

            val listCam = packageManager.queryIntentActivities(intent, 0)
            for (res in listCam) {
                // Each copy is pinned to one activity by component and package, so the chooser
                // lists every camera app separately.
                val intent = Intent(intent)
                intent.component = ComponentName(res.activityInfo.packageName, res.activityInfo.name)
                intent.setPackage(res.activityInfo.packageName)

                // outputFileUri is null when there is no external cache dir; then no EXTRA_OUTPUT
                // is set.
                if (outputFileUri != null && mimeType == "image") {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri)
                }

                allIntents.add(intent)
            }
            return allIntents
        }

        /**
         * Get URI to image received from capture by camera.
         * @param context - Context to use
         * @param mimeType - image or video - what mime-type to capture
         * @return Uri of the image
         */
        fun getCaptureMediaOutputUri(context: Context, mimeType: String): Uri? {
            var outputFileUri: Uri? = null
            val getImage = context.externalCacheDir
            if (getImage != null && mimeType == "image") {
                // The fixed name means each capture overwrites the last. getCaptureMediaResultUri
                // rebuilds this same Uri to read it back.
                outputFileUri = Uri.fromFile(File(getImage.path, "imageResult.jpg"))
            }
            return outputFileUri
        }

        fun getCaptureMediaResultUri(context: Context, data: Intent?, mimeType: String): Uri? {
            // && binds tighter than ||. A missing Intent or data Uri, or a capture action, counts
            // as a camera result. For video, that path yields null.
            val isCamera = data == null || data.data == null || data.action != null && (data.action == MediaStore.ACTION_IMAGE_CAPTURE || data.action == MediaStore.ACTION_VIDEO_CAPTURE)
            return if (isCamera) getCaptureMediaOutputUri(context, mimeType) else data?.data
        }

        /**
         * Create the intents to select the source to get image input [image or video]
         * @param packageManager - use to query the available intents for image
         * @param action - source to get the image
         * @param mimeType - image or video - what mime-type to capture
         * @return - list of gallery intents
         */
        fun getGalleryIntents(packageManager: PackageManager, action: String, mimeType: String): List<Intent> {
            val intents = ArrayList<Intent>()
            // Any action other than GET_CONTENT targets the external images collection, regardless
            // of mimeType.
            val intent = if (action == Intent.ACTION_GET_CONTENT)
                Intent(action)
            else
                Intent(action, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            intent.type = "$mimeType/*"
            val listGallery = packageManager.queryIntentActivities(intent, 0)
            for (res in listGallery) {
                val intent2 = Intent(intent)
                intent2.component = ComponentName(res.activityInfo.packageName, res.activityInfo.name)
                intent2.setPackage(res.activityInfo.packageName)
                intents.add(intent2)
            }

            // At most one DocumentsActivity entry is dropped. break leaves the loop right after
            // remove. component is always set above, so !! holds.
            for (intent2 in intents) {
                if (intent2.component!!.className == "com.android.documentsui.DocumentsActivity") {
                    intents.remove(intent2)
                    break
                }
            }

            return intents
        }

        fun isIntentAvailable(ctx: Context, intent: Intent): Boolean {
            val packageManager = ctx.packageManager
            // MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT.
            val list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            return list.size > 0
        }
    }
}
