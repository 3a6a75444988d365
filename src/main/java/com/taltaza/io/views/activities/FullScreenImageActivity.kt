/*
 * Shows one image full screen, with a close button, from a URL passed in the launching intent
 * under ARG_IMAGE_URI; without that extra the activity finishes in onCreate.
 */
package com.taltaza.io.views.activities

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.taltaza.io.R
import com.taltaza.io.extensions.loadImageWithPlaceHolder
import com.taltaza.io.getGraph
import kotlinx.android.synthetic.main.activity_fullscreen_image.*

class FullScreenImageActivity : AppCompatActivity() {

    private var imageUrl: String? = null

    private fun goFullScreen() {
        // Lays content out under the status bar and hides it, and paints the status bar black for
        // when it reappears; onCreate calls this before setContentView.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_FULLSCREEN
        window.statusBarColor = ContextCompat.getColor(this, R.color.black100)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        goFullScreen()
        setContentView(R.layout.activity_fullscreen_image)
        imageUrl = intent.extras?.getString(ARG_IMAGE_URI)
        if (imageUrl == null) {
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // The close listener, the image load and the screen log all run again on every resume, not
        // once at creation.
        buttonCloseZoomambleImage.setOnClickListener {
            finish()
        }
        imageUrl?.let {
            fullScreenZoomableImage?.loadImageWithPlaceHolder(it)
        }
        getGraph(this).analyticsService.logScreen(this, "image_full_screen")
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(ARG_IMAGE_URI, imageUrl.toString())
    }

    companion object {
        /**
         * The same key names the extra in the launching intent and the entry written to the saved
         * state bundle.
         */
        val ARG_IMAGE_URI = "imageuri"
    }
}
