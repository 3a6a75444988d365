// Stand-in for the CanHub cropper's CropImageActivity (com.canhub.cropper 3.x, not served here):
// takes the image from the intent (or lets the user pick one with ACTION_GET_CONTENT), shows it in
// a CropImageView and, on the crop button, writes the cropped part as a JPEG into the cache dir
// and finishes with RESULT_OK and that file's uri. Back or the cancel button finish with
// RESULT_CANCELED. Needs a manifest entry.
package com.canhub.cropper

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import java.io.File
import java.io.FileOutputStream

/**
 * Shows the image in a CropImageView above cancel and crop buttons, and returns the crop through
 * the activity result. In this stub, a missing source uri opens only an ACTION_GET_CONTENT picker,
 * while the library's activity offers a chooser that can include the camera. The screen has only
 * the two buttons and no rotate or flip menu, unlike the library.
 */
class CropImageActivity : Activity() {

    private lateinit var cropImageView: CropImageView
    private var sourceUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cropImageView = CropImageView(this)
        cropImageView.guidelines = intent.getStringExtra(CropImage.EXTRA_GUIDELINES)
            ?.let { CropImageView.Guidelines.valueOf(it) } ?: CropImageView.Guidelines.ON_TOUCH

        val buttons = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(Button(context).apply {
                setText(android.R.string.cancel)
                tag = "cancel"
                setOnClickListener { cancel() }
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(Button(context).apply {
                setText(android.R.string.ok)
                tag = "crop"
                setOnClickListener { crop() }
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(cropImageView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(buttons, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        })

        @Suppress("DEPRECATION")
        sourceUri = savedInstanceState?.getParcelable(KEY_SOURCE) ?: intent.getParcelableExtra(CropImage.EXTRA_SOURCE_URI)
        val uri = sourceUri
        if (uri == null) {
            val pick = Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
            @Suppress("DEPRECATION")
            startActivityForResult(pick, PICK_IMAGE_REQUEST_CODE)
        } else {
            load(uri)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(KEY_SOURCE, sourceUri)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != PICK_IMAGE_REQUEST_CODE) return
        val uri = data?.data
        if (resultCode != RESULT_OK || uri == null) {
            cancel()
            return
        }
        sourceUri = uri
        load(uri)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        cancel()
    }

    private fun load(uri: Uri) {
        val bitmap = try {
            contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            null
        }
        if (bitmap == null) {
            finishWithError("Could not read the image $uri")
            return
        }
        cropImageView.setImageBitmap(bitmap)
    }

    private fun crop() {
        val cropped = cropImageView.getCroppedImage()
        if (cropped == null) {
            finishWithError("No image to crop")
            return
        }
        try {
            val file = File(cacheDir, "cropped_${System.currentTimeMillis()}.jpg")
            FileOutputStream(file).use { cropped.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            setResult(RESULT_OK, Intent().putExtra(CropImage.EXTRA_RESULT_URI, Uri.fromFile(file)))
            finish()
        } catch (e: Exception) {
            finishWithError(e.message ?: e.toString())
        }
    }

    private fun cancel() {
        setResult(RESULT_CANCELED)
        finish()
    }

    private fun finishWithError(message: String) {
        setResult(CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, Intent().putExtra(CropImage.EXTRA_ERROR, message))
        finish()
    }

    private companion object {
        const val PICK_IMAGE_REQUEST_CODE = 200
        const val CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204
        const val KEY_SOURCE = "CROP_IMAGE_SOURCE"
    }
}
