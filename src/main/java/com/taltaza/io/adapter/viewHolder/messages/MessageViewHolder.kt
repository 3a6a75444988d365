/*
 * Shared base for message rows. Subclasses implement bindItem and call the helpers here to fill
 * the sender header, open the picture or profile screen, or download an attachment. giphyDetector
 * passes text to a lazily created TextCrawler together with linkPreviewCallback. When the preview
 * yields a final URL and at least one image, the callback calls the showPhoto hook and loads the
 * first image; otherwise it calls hidePhoto. downloadFile enqueues the file with the system
 * DownloadManager, then starts a background thread that polls that download and posts progress to
 * the UI thread.
 */
package com.taltaza.io.adapter.viewHolder.messages

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.taltaza.io.R
import com.taltaza.io.getGraph
import com.taltaza.io.extensions.getDpiTopx
import com.taltaza.io.models.getPrimaryColorUnlessItsWhite
import com.taltaza.io.models.User
import com.taltaza.io.models.messages.ConversationUser
import com.taltaza.io.models.messages.Message
import com.taltaza.io.util.GlideUrlWithQueryParameter
import com.taltaza.io.util.TextCrawler
import com.taltaza.io.util.transformTimeStampForChat
import com.taltaza.io.views.activities.ConversationPictureDetailActivity
import com.taltaza.io.views.activities.InformationItemActivity
import com.taltaza.io.views.activities.ProfileActivity
import com.taltaza.io.views.widgets.LottieView

import com.leocardz.link.preview.library.LinkPreviewCallback
import com.leocardz.link.preview.library.SourceContent

import com.pawegio.kandroid.runOnUiThread

import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners

import java.util.Date

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

import com.bumptech.glide.request.RequestOptions

import com.bumptech.glide.Glide

/**
 * Base [RecyclerView.ViewHolder] for every message item
 */
abstract class MessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Built on first access, which happens in giphyDetector.
     */
    val textCrawler: TextCrawler by lazy { TextCrawler() }
    val linkPreviewCallback: LinkPreviewCallback = object: LinkPreviewCallback {
        override fun onPre() {}

        // Both a non-empty final URL and a non-empty image list are required. For example, a page
        // that resolves to a URL but has no images takes the else branch and calls hidePhoto.
        override fun onPos(sourceContent: SourceContent, isNull: Boolean) {
            if (sourceContent.finalUrl.isNotEmpty() && sourceContent.images.isNotEmpty()) {
                showPhoto()
                // Loads the first image, center-cropped with 9dp rounded corners, into imageSelf
                // when the layout has it, and into imageOther otherwise.
                Glide.with(itemView.context)
                    .load(sourceContent.images[0])
                    .apply(RequestOptions().transform(CenterCrop(), RoundedCorners(getDpiTopx(9)))
                        .placeholder(R.drawable.placeholder_image))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(itemView.findViewById<ImageView>(R.id.imageSelf) ?: itemView.findViewById(R.id.imageOther))
            } else {
                hidePhoto()
            }
        }
    }

    /**** PUBLIC METHODS ****/

    abstract fun bindItem(item: Message, isAGroupConversation: Boolean, isGroupRemoved: Boolean)

    /**
     * Hides both video loaders, which giphyDetector makes visible when the text is a valid URL.
     */
    open fun resetView() {
        (itemView.findViewById(R.id.loaderVideoFragmentSelf) as LottieView?)?.visibility = View.GONE

        (itemView.findViewById(R.id.loaderVideoFragmentOther) as LottieView?)?.visibility = View.GONE
    }

    /**
     * Empty hooks called by linkPreviewCallback; subclasses override them to show or hide their
     * preview image.
     */
    open fun showPhoto() {}

    open fun hidePhoto() {}

    /**
     * Downloads with the notification shown only on completion. checkIcon and downloadProgressBar
     * may be null, in which case they are simply not updated.
     */
    fun downloadFile(messageUrl: String?, mimeType: String?, checkIcon: ImageView?, downloadProgressBar: ProgressBar?) {
        val originUri = Uri.parse(messageUrl)
        val request = DownloadManager.Request(originUri)
        request.allowScanningByMediaScanner()
        request.setMimeType(mimeType)
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION)

        val manager = itemView.context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // This id is what ties the polling loop below to this one request.
        val downloadId = manager.enqueue(request)

        // Polls the download state and reports the progress on the UI thread
        Thread(Runnable {
            // Polls with no delay and leaves the loop when the status reads successful or failed,
            // or when the download is no longer listed.
            var downloading = true
            // Last percentage applied on the UI thread; it is written inside the posted block and
            // read as the next animation's start value.
            var oldProgress = 0
            while (downloading) {
                val q = DownloadManager.Query()
                q.setFilterById(downloadId)
                val cursor = manager.query(q)
                // This path closes the cursor itself, because the close at the end of the loop
                // body is skipped by the break.
                if (!cursor.moveToFirst()) {
                    cursor.close()
                    break
                }
                val bytesDownloaded = cursor.getLong(cursor
                        .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                val bytesTotal = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                // Success ends the loop after this pass and shows the check icon; the progress
                // update below still runs once more for this final pass.
                if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                    downloading = false
                    runOnUiThread {
                        checkIcon?.visibility = View.VISIBLE
                    }
                }
                // Failure also ends the loop, but the check icon stays as it was.
                if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED) {
                    downloading = false
                }

                // Multiplies before dividing to keep integer precision, e.g. 3,000,000 of
                // 12,000,000 bytes gives 300,000,000 / 12,000,000 = 25. A total of 0 yields 0
                // instead of dividing by zero.
                val dl_progress = if (bytesTotal != 0L) (bytesDownloaded * 100 / bytesTotal).toInt() else 0

                // Sets the bar to the new value at once, then animates from the previous
                // percentage up to it.
                runOnUiThread {
                    downloadProgressBar?.progress = dl_progress
                    val animation = ValueAnimator.ofInt(if (oldProgress == 0) 0 else oldProgress, dl_progress)
                    // Duration scales with the target percentage, e.g. 40 gives 1000 * 40 / 100 =
                    // 400 ms. A zero or unchanged percentage gets a zero-length animation.
                    animation.duration = if (dl_progress != 0 && oldProgress != dl_progress) (1000 * dl_progress / 100).toLong() else 0
                    animation.addUpdateListener {
                        val value = it.animatedValue as Int
                        downloadProgressBar?.progress = value
                    }
                    animation.start()
                    oldProgress = dl_progress
                }

                // Each pass opens a fresh query cursor, so each one is closed here before the next
                // poll.
                cursor.close()
            }
        }).start()
    }

    /**
     * Passes the picture and sender details to ConversationPictureDetailActivity as extras under
     * these literal keys.
     */
    fun loadDetailViewForPicture(pictureUrl: String?, senderName: String, senderPictureUrl: String?, pictureMimeType: String?) {
        val intent = Intent(itemView.context, ConversationPictureDetailActivity::class.java)
        intent.putExtra("arg_picture_url", pictureUrl)
        intent.putExtra("arg_picture_mime_type", pictureMimeType)
        intent.putExtra("arg_sender_name", senderName)
        intent.putExtra("arg_sender_picture_url", senderPictureUrl)
        itemView.context.startActivity(intent)
    }

    /**
     * Fills the header of a message from another user.
     */
    @SuppressLint("SetTextI18n")
    fun loadOtherMessagesComponents(isAGroupConversation: Boolean, user: ConversationUser?, timestamp: Date) {
        // Outside group conversations senderNameOther is not touched here, so it keeps the
        // visibility set by the layout or an earlier bind.
        if (isAGroupConversation) {
            itemView.findViewById<TextView>(R.id.senderNameOther)?.visibility = View.VISIBLE
            itemView.findViewById<TextView>(R.id.senderNameOther)?.text = "${user?.firstName} ${user?.lastName}"
        }
        itemView.findViewById<TextView>(R.id.messageTimestampOther)?.text = transformTimeStampForChat(timestamp, itemView.context)
        // Only runs when the layout has senderPictureOther. The avatar is circle-cropped to a 30dp
        // square, with a gray account icon as the placeholder.
        itemView.findViewById<ImageView>(R.id.senderPictureOther)?.let {
            Glide.with(itemView.context)
                .load(GlideUrlWithQueryParameter(user?.image))
                .apply(RequestOptions.circleCropTransform().override(getDpiTopx(30), getDpiTopx(30)).placeholder(R.drawable.ic_account_gray))
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(it)

            // Tapping opens ProfileActivity with a User copied field by field from the
            // conversation user, marked as not self. With a null user the tap does nothing.
            it.setOnClickListener {
                if (user != null) {
                    val userToBeSent = User(user.id, user.email, user.firstName, user.lastName, user.description, user.jobTitle,
                            user.department, user.phoneNumber, user.linkedinUrl, user.skype, user.image)
                    val intent = Intent(itemView.context, ProfileActivity::class.java)
                    intent.putExtra(InformationItemActivity.ARG_USER, userToBeSent)
                    intent.putExtra("isself", false)
                    itemView.context.startActivity(intent)
                }
            }
        }
    }

     /**
      * Yields the course theme's color through getPrimaryColorUnlessItsWhite, passing
      * R.color.primary. It is null when no course or theme is set.
      */
     fun getBackgroundColorForOwnMessages(): Int? {
        return getGraph(itemView.context).userPrefs.course?.theme?.getPrimaryColorUnlessItsWhite(itemView.context, R.color.primary)
    }

    /**
     * For text that is a valid URL, hides both message text views and shows both video loaders;
     * resetView hides the loaders again. The link preview is started for every text, and its
     * outcome reaches showPhoto or hidePhoto.
     */
    open fun giphyDetector(text: String) {
        if (URLUtil.isValidUrl(text)) {
            itemView.findViewById<EmojiAppCompatTextView>(R.id.messageSelf)?.visibility = View.INVISIBLE
            itemView.findViewById<EmojiAppCompatTextView>(R.id.messageOther)?.visibility = View.INVISIBLE

            itemView.findViewById<LottieView>(R.id.loaderVideoFragmentSelf)?.visibility = View.VISIBLE
            itemView.findViewById<LottieView>(R.id.loaderVideoFragmentOther)?.visibility = View.VISIBLE
        }
        textCrawler.makePreview(linkPreviewCallback, text)
    }
}
