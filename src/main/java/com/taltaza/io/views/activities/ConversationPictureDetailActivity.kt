/*
 * Shows one picture sent in a conversation full size, with the sender's round avatar, sets the
 * sender's name as the title, and lets the user download the picture. Four strings (picture URL,
 * MIME type, sender name and sender avatar URL) are read on creation from the saved state when
 * present, else from the intent extras, and saved again in onSaveInstanceState under the same
 * keys. loadPictureInformation then wires the download button to the system DownloadManager and
 * starts both Glide loads.
 */
package com.taltaza.io.views.activities

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Bundle
import com.taltaza.io.R
import com.taltaza.io.extensions.getDpiTopx
import com.taltaza.io.util.GlideUrlWithQueryParameter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import kotlinx.android.synthetic.main.activity_conversation_picture_detail.*

/**
 * Show a picture sent in a conversation
 *
 */

class ConversationPictureDetailActivity : BaseActivity() {
    private var pictureMimeType:String? = null
    private var pictureUrl:String? = null
    private var senderName:String? = null
    private var senderPictureUrl:String? = null

    // getStateVars must run before loadPictureInformation, since the loads and the title read the
    // fields it sets.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_conversation_picture_detail)
        getStateVars(if (savedInstanceState == null) intent.extras else savedInstanceState)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        loadPictureInformation()

    }

    // Saving all four values lets a recreated activity rebuild the screen without the original
    // intent.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(ARG_PICTURE_URL, pictureUrl)
        outState.putString(ARG_PICTURE_MIME_TYPE, pictureMimeType)
        outState.putString(ARG_SENDER_NAME, senderName)
        outState.putString(ARG_SENDER_PICTURE_URL, senderPictureUrl)
    }

    private fun getStateVars(savedInstanceState: Bundle?) {
        pictureUrl = savedInstanceState?.getString(ARG_PICTURE_URL)
        pictureMimeType = savedInstanceState?.getString(ARG_PICTURE_MIME_TYPE)
        senderName = savedInstanceState?.getString(ARG_SENDER_NAME)
        senderPictureUrl = savedInstanceState?.getString(ARG_SENDER_PICTURE_URL)
    }

    private fun loadPictureInformation() {
        // The URL and MIME type are read when the button is tapped, not when the listener is set.
        downloadButton?.setOnClickListener {
            try {
                val request = DownloadManager.Request(
                    Uri.parse(pictureUrl?.trim()))
                request.setMimeType(pictureMimeType)
                request.allowScanningByMediaScanner()
                // The system notification stays shown while the file downloads and after it
                // completes.
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                downloadManager.enqueue(request)
            } catch (e:IllegalArgumentException){
                e.printStackTrace()
            }
        }

        // The main picture is loaded from the plain URL string, while the avatar below is wrapped
        // in GlideUrlWithQueryParameter.
        Glide.with(this).load(pictureUrl).apply(RequestOptions().placeholder(R.drawable.placeholder_image))
            .transition(DrawableTransitionOptions.withCrossFade()).into(picture)

        // The avatar is cropped to a circle and sized to 30 dp square, so on a 2x density screen
        // Glide decodes it at 60 by 60 pixels.
        Glide.with(this).load(GlideUrlWithQueryParameter(senderPictureUrl)).apply(RequestOptions.circleCropTransform()
            .override(getDpiTopx(30), getDpiTopx(30))
            .placeholder(R.drawable.ic_account_gray))
            .transition(DrawableTransitionOptions.withCrossFade()).into(conversationImage)

        title = senderName
    }

    override fun onApiError(error: Exception) {
        // empty body
    }

    companion object {
        const val ARG_PICTURE_URL = "arg_picture_url"
        const val ARG_PICTURE_MIME_TYPE = "arg_picture_mime_type"
        const val ARG_SENDER_NAME = "arg_sender_name"
        const val ARG_SENDER_PICTURE_URL = "arg_sender_picture_url"
    }

}
