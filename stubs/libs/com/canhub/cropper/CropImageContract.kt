// Stand-in for the CanHub cropper's activity-result contract (com.canhub.cropper 3.x, not served
// here): launches CropImageActivity with the options and gives back its CropResult; a cancelled
// crop gives a result with an error.
package com.canhub.cropper

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContract

class CropImageContractOptions(internal val uri: Uri?) {
    internal var guidelines = CropImageView.Guidelines.ON_TOUCH

    fun setGuidelines(guidelines: CropImageView.Guidelines): CropImageContractOptions {
        this.guidelines = guidelines
        return this
    }
}

fun options(uri: Uri? = null, builder: CropImageContractOptions.() -> Unit = {}): CropImageContractOptions {
    return CropImageContractOptions(uri).apply(builder)
}

class CropImageContract : ActivityResultContract<CropImageContractOptions, CropImageView.CropResult>() {

    override fun createIntent(context: Context, input: CropImageContractOptions): Intent {
        return CropImage.cropIntent(context, input.uri, input.guidelines)
    }

    override fun parseResult(resultCode: Int, intent: Intent?): CropImageView.CropResult {
        val result = CropImage.getActivityResult(intent)
        if (resultCode != Activity.RESULT_OK || result == null) {
            return CropImageView.CropResult(null, result?.error ?: Exception("Cropping was cancelled"))
        }
        return result
    }
}
