/*
 * Shows one chat conversation, private or group, loads its history through
 * PrivateConversationViewModel, listens on a pusher channel for new messages and group-removal
 * events, and sends text, picture or PDF messages. onCreate restores state from the saved bundle
 * or the intent extras. It then takes one of three paths: it finds the conversation by a
 * notification id through MessagingViewModel, shows a not-yet-created conversation for a receiver,
 * or loads an existing conversation. subscribe() fetches messages and watches for a new
 * conversation being created. The fields conversation, channelId, isGroupConversation and the
 * pending imagePath/filePath are shared by the send, push and analytics paths, so they must be set
 * before those paths run.
 */
package com.taltaza.io.views.activities

import android.Manifest.permission.CAMERA
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.emoji.widget.EmojiAppCompatEditText
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter
import com.taltaza.io.R
import com.taltaza.io.adapter.ConversationMessageAdapter
import com.taltaza.io.extensions.getDpiTopx
import com.taltaza.io.extensions.observeNonNull
import com.taltaza.io.getGraph
import com.taltaza.io.models.User
import com.taltaza.io.models.getPrimaryContrastColor
import com.taltaza.io.models.messages.Conversation
import com.taltaza.io.models.messages.ConversationUser
import com.taltaza.io.models.messages.Message
import com.taltaza.io.models.pusher.ChannelEvent
import com.taltaza.io.models.pusher.NewMessage
import com.taltaza.io.models.pusher.NewMessageAttachment
import com.taltaza.io.models.pusher.NewMessageEvent
import com.taltaza.io.models.pusher.RemoveGroupMessage
import com.taltaza.io.util.GlideUrlWithQueryParameter
import com.taltaza.io.util.KeyboardEventListener
import com.taltaza.io.viewmodel.MessagingViewModel
import com.taltaza.io.viewmodel.PrivateConversationViewModel
import com.taltaza.io.viewmodel.ViewModelFactory
import com.taltaza.io.views.widgets.LottieView
import com.bumptech.glide.request.target.Target
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import droidninja.filepicker.FilePickerBuilder
import droidninja.filepicker.models.sort.SortingTypes
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.vrinda.kotlinpermissions.PermissionCallBack
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import java.io.File
import java.util.Date
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions

/**
 * Implements PermissionCallBack for the permission check in tryToSendFile; the two overrides at
 * the end only delegate to the interface defaults.
 */
class ConversationActivity : BaseActivity(), PermissionCallBack {

    /**
     * ARG_ keys are bundle keys read by getStateVars and written when opening group details. The
     * event names are chosen in subscribeToPush and compared in processEvent. The RESULT_ values
     * are picker request codes matched in onActivityResult.
     */
    companion object {
        const val ARG_CONVERSATION = "arg_conversation"
        const val ARG_CONVERSATION_ID = "conversation_id"
        const val ARG_NEW_CONVERSATION = "arg_new_conversation"
        const val ARG_NEW_CONVERSATION_RECEIVER = "arg_new_conversation_receiver"
        const val NEW_MESSAGE_EVENT = "new_message_notification"
        const val NEW_GROUP_MESSAGE_EVENT = "new_group_message_notification"
        const val MEMBER_REMOVED_FROM_GROUP = "member_removed_from_group"
        const val RESULT_SELECT_FILE = 101
        const val RESULT_SELECT_PICTURE = 102
    }

    private var conversation: Conversation? = null
    /**
     * Zero means the screen was not opened from a notification; onCreate and the later subscribe()
     * call branch on this value.
     */
    private var conversationIdFromNotification = 0L
    /**
     * Null when no bundle was given. Set to false once the server creates the conversation, so the
     * newConversation observer handles creation only once.
     */
    private var newConversation: Boolean? = null
    /**
     * Recipient of a conversation that does not exist yet. It is also the fallback sender in
     * processNewMessageEvent and the fallback id in getOtherUserId.
     */
    private var newConversationReceiver: ConversationUser? = null
    /**
     * Stays empty until a conversation or a newly created one supplies a channel; subscribeToPush
     * and unsubscribe both use it.
     */
    private var channelId: String = ""
    /**
     * Pending attachment chosen in onActivityResult. If both paths are set, tryToSendMessage sends
     * the image. hideAttachmentElements clears both.
     */
    private var imagePath: String? = null
    private var filePath: String? = null
    /**
     * Set in loadExistingConversation from the member count. It chooses the pusher events, the
     * send endpoints and whether a conversation id goes to markMessageAsSeen.
     */
    private var isGroupConversation: Boolean = false
    /**
     * When true, onCreate hides the input area and wires no send listeners.
     */
    private var groupWasRemoved: Boolean = false

    /**
     * Lazy, so the provider is queried only after the Activity is attached; both view models share
     * the same factory.
     */
    private val viewModel: PrivateConversationViewModel by lazy {
        ViewModelProviders.of(this, ViewModelFactory.getInstance(this)).get(PrivateConversationViewModel::class.java)
    }

    private val messagingViewModel: MessagingViewModel by lazy {
        ViewModelProviders.of(this, ViewModelFactory.getInstance(this)).get(MessagingViewModel::class.java)
    }

    private val messageAdapter: ConversationMessageAdapter = ConversationMessageAdapter()

    // Attaches the sending user to each message and returns them in reverse order
    private fun addUsersToMessages(
        messages: List<Message>,
        users: List<ConversationUser>
    ): MutableList<Message> {
        // A sender with no matching user id gets a null sender. For example, input [m1, m2, m3]
        // becomes [m3, m2, m1], so the first input message ends at the bottom, where subscribe
        // scrolls.
        return messages.map { message ->
            return@map message.copy(sender = users.firstOrNull { u -> u.id == message.senderId })
        }.reversed().toMutableList()
    }

    /**
     * Rewrites the file in place when its EXIF orientation is 90, 180 or 270 degrees. The first
     * decode only fills outWidth/outHeight; the second decodes the full bitmap. A missing tag or a
     * mirrored orientation leaves the angle at 0, and the file is not touched.
     */
    private fun checkIfImageNeedsRotation(path: String) {
        val bmOptions: BitmapFactory.Options = BitmapFactory.Options()
        bmOptions.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, bmOptions)

        val bitmap = BitmapFactory.decodeFile(path, BitmapFactory.Options())

        // A missing orientation tag falls back to ORIENTATION_UNDEFINED, which matches no branch
        // below.
        val orientation =
            ExifInterface(path).getAttribute(ExifInterface.TAG_ORIENTATION)?.toInt() ?: ExifInterface.ORIENTATION_UNDEFINED

        var rotationAngle = 0.0F
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> rotationAngle = 90.0F
            ExifInterface.ORIENTATION_ROTATE_180 -> rotationAngle = 180.0F
            ExifInterface.ORIENTATION_ROTATE_270 -> rotationAngle = 270.0F
        }

        if (rotationAngle != 0.0F) {
            val matrix = Matrix()
            // Rotates about the bitmap centre. The crop size comes from the bounds-only pass,
            // which reports the same dimensions as the decoded bitmap.
            matrix.setRotate(rotationAngle, bitmap.width / 2.toFloat(), bitmap.height / 2.toFloat())
            val rotatedBitmap =
                Bitmap.createBitmap(bitmap, 0, 0, bmOptions.outWidth, bmOptions.outHeight, matrix, true)
            val photo = Uri.fromFile(File(path))
            // Overwrites the original file as a JPEG at quality 100. A null stream skips the
            // write, and use closes the stream when done.
            contentResolver.openOutputStream(photo)?.use {
                rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
            }
        }
    }

    /**
     * Called when a push says the current user was removed from the group. It shows the removed
     * banner, hides the input, and leaves the channel so no further events arrive.
     */
    private fun disableConversation() {
        findViewById<LinearLayout>(R.id.removedGroupView).visibility = VISIBLE
        findViewById<ConstraintLayout>(R.id.editArea).visibility = GONE
        unsubscribe()
    }

    /**
     * Maps the first member not marked isSelf to a User for the profile screen. Returns null when
     * there is no conversation or no such member.
     */
    private fun getOtherUser(): User? {
        conversation ?: return null
        conversation!!.users?.firstOrNull { !it.isSelf }?.let { u ->
            return User(
                u.id,
                u.email,
                u.firstName,
                u.lastName,
                u.description,
                u.jobTitle,
                u.department,
                u.phoneNumber,
                u.linkedinUrl,
                u.skype,
                u.image
            )
        }
        return null
    }

    private fun getOtherUserId(): Long? {
        // Falls back to the receiver's id when conversation or its users are null, so the first
        // message of a new conversation is addressed to the receiver.
        return conversation?.users?.first { !it.isSelf }?.id ?: newConversationReceiver?.id
    }

    /**
     * The bundle is either savedInstanceState or the intent extras. With a null bundle, the three
     * object fields end up null and the id becomes 0.
     */
    private fun getStateVars(savedInstanceState: Bundle?) {
        conversation = savedInstanceState?.getParcelable(ARG_CONVERSATION)
        newConversation = savedInstanceState?.getBoolean(ARG_NEW_CONVERSATION, false)
        newConversationReceiver = savedInstanceState?.getParcelable(ARG_NEW_CONVERSATION_RECEIVER)
        conversationIdFromNotification = savedInstanceState?.getLong(ARG_CONVERSATION_ID) ?: 0
    }

    /**
     * Clearing both paths makes the next send a plain text message.
     */
    private fun hideAttachmentElements() {
        imagePath = null
        filePath = null
        findViewById<ConstraintLayout>(R.id.attachmentPreviewLayout).visibility = GONE
        findViewById<ImageView>(R.id.imagePreview).visibility = GONE
        findViewById<Group>(R.id.fileGroup).visibility = GONE
    }

    /**
     * Loads a 30dp circle-cropped avatar. On failure it picks a fallback icon that contrasts with
     * the course theme: a white primary-contrast colour gives ic_group_white or ic_account, and
     * any other colour gives ic_group or ic_account_gray. With no course theme, no fallback is
     * set.
     */
    private fun loadConversationAvatar(imageUrl: String?, isGroupConversation: Boolean) {
        val url = GlideUrlWithQueryParameter(imageUrl)

        Glide.with(this)
            .load(url)
            .apply(RequestOptions.circleCropTransform().override(getDpiTopx(30), getDpiTopx(30)))
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(p0: GlideException?, p1: Any?, p2: Target<Drawable>?, p3: Boolean): Boolean {
                    // Fall back to a placeholder icon matching the theme contrast
                    getGraph(this@ConversationActivity).userPrefs.course?.theme?.let { t ->
                        val color = t.getPrimaryContrastColor(this@ConversationActivity, R.color.primary)
                        val resId = if (color == Color.WHITE)
                            if (isGroupConversation) R.drawable.ic_group_white else R.drawable.ic_account
                        else
                            if (isGroupConversation) R.drawable.ic_group else R.drawable.ic_account_gray

                        findViewById<ImageView>(R.id.conversationImage).setImageResource(resId)
                    }
                    // Returning true tells Glide the failure is handled, so it does not apply its
                    // own error drawable.
                    return true
                }

                override fun onResourceReady(
                    p0: Drawable?,
                    p1: Any?,
                    p2: Target<Drawable>?,
                    p3: DataSource?,
                    p4: Boolean
                ): Boolean {
                    // Returning false lets Glide put the loaded drawable into the view as usual.
                    return false
                }
            })
            .into(findViewById(R.id.conversationImage))
    }

    /**
     * Does nothing while conversation is null. The group flags must be set before subscribeToPush,
     * because the event list depends on isGroupConversation.
     */
    private fun loadExistingConversation() {
        conversation?.let {
            // A conversation with more than two users counts as a group; for example, three users
            // give a group and two give a private chat.
            isGroupConversation = it.users.size > 2
            groupWasRemoved = it.isRemoved
            loadConversationAvatar(it.image, isGroupConversation)

            val title: String
            if (isGroupConversation) {
                // The adapter is switched to group mode before any messages are set, so items bind
                // with group rules from the start.
                messageAdapter.setGroupConversation()
                if (groupWasRemoved) {
                    messageAdapter.setGroupIsRemoved()
                }
                // In a group, tapping the avatar opens the group details screen with the whole
                // conversation; in a private chat it opens the other user's profile.
                findViewById<ImageView>(R.id.conversationImage)?.setOnClickListener {
                    startActivity(Intent(this, ConversationGroupDetailsActivity::class.java).apply {
                        putExtra(ARG_CONVERSATION, conversation)
                    })
                }
                title = it.name ?: ""
            } else {
                val otherUser = getOtherUser()
                title = "${otherUser?.firstName} ${otherUser?.lastName}"
                findViewById<ImageView>(R.id.conversationImage)?.setOnClickListener {
                    otherUser?.let { u -> startActivity(Intent(applicationContext, ProfileActivity::class.java).apply {
                        putExtra(InformationItemActivity.ARG_USER, u)
                        putExtra("isself", false)
                    }) }
                }
            }
            setTitle(title)
            // The channel is set just before subscribing, because subscribeToPush reads channelId.
            channelId = it.channelId
            subscribeToPush()
        }
    }

    /**
     * Shows the file row and hides the image preview.
     */
    private fun loadFilePreviewMessage(filePath: String) {
        findViewById<ConstraintLayout>(R.id.attachmentPreviewLayout).visibility = VISIBLE
        findViewById<Group>(R.id.fileGroup).visibility = VISIBLE
        findViewById<ImageView>(R.id.imagePreview).visibility = GONE
        // Takes the text after the last slash; for example, "/docs/report.pdf" gives "report.pdf".
        // A path with no slash gets lastIndexOf = -1, so the substring starts at 0 and the whole
        // path is kept.
        val fileName = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length)
        findViewById<TextView>(R.id.fileNamePreview).text = fileName
    }

    /**
     * Shows the picked image with 8dp rounded corners, or ic_error if loading fails, and hides the
     * file row.
     */
    private fun loadImagePreviewMessage(path: String) {
        findViewById<ConstraintLayout>(R.id.attachmentPreviewLayout).visibility = VISIBLE
        findViewById<Group>(R.id.fileGroup).visibility = GONE
        findViewById<ImageView>(R.id.imagePreview).visibility = VISIBLE
        Glide.with(this)
            .load(path)
            .apply(RequestOptions()
                .error(R.drawable.ic_error)
                .transform(RoundedCorners(getDpiTopx(8))))
            .into(findViewById(R.id.imagePreview))
    }

    private fun processEvent(channelEvent: ChannelEvent) {
        // Only the member-removed event is handled on its own; any other event name, including
        // both message events, is parsed as a new message.
        if (channelEvent.eventName == MEMBER_REMOVED_FROM_GROUP) {
            processRemovedUserEvent(channelEvent)
        } else {
            processNewMessageEvent(channelEvent)
        }
    }

    /**
     * Parses a pushed message and appends it to the list. The Moshi adapter is rebuilt on every
     * event, with RFC 3339 dates, the message type adapter and Kotlin reflection.
     */
    private fun processNewMessageEvent(channelEvent: ChannelEvent) {
        val gson = Moshi.Builder()
            .add(Date::class.java, Rfc3339DateJsonAdapter().nullSafe())
            .add(Message.MessageTypeAdapter())
            .add(KotlinJsonAdapterFactory())
            .build()
            .adapter<NewMessageEvent>(
                Types.newParameterizedType(
                    NewMessageEvent::class.java,
                    NewMessage::class.java,
                    ConversationUser::class.java,
                    NewMessageAttachment::class.java
                )
            )
        // A null parse result skips the whole event.
        val newMessageEvent = gson.fromJson(channelEvent.data)
        // The sender is resolved in order: a conversation member with the same id, then the
        // current user matched by messagesUserId, then the new-conversation receiver.
        newMessageEvent?.let { event ->
            val user = conversation?.users?.firstOrNull { u -> u.id == event.message?.senderId }
                ?: if (event.message?.senderId == userPrefs.user?.messagesUserId) {
                    // The message was sent by the current user
                    val self = userPrefs.user ?: return
                    ConversationUser(
                        self.messagesUserId ?: -1,
                        self.firstName,
                        self.lastName,
                        self.imageUrl,
                        self.jobTitle,
                        self.department,
                        self.phoneNumber,
                        self.email ?: "",
                        null,
                        null,
                        null,
                        true
                    )
                } else {
                    newConversationReceiver
                }

            // A missing time falls back to the current time, and a missing id falls back to -1;
            // that id is also what gets marked as seen.
            val time = event.message?.time ?: Date()
            val messageId = event.message?.id ?: -1
            // Image messages carry the attachment URL, and File messages add type, size and
            // filename. Text, null or unknown types become a Text message with the body only.
            val message = when (event.message?.type) {
                Message.MessageTypeEnum.Image ->
                    Message(
                        messageId,
                        time,
                        Message.MessageTypeEnum.Image,
                        event.message!!.body,
                        event.message!!.attachment?.url,
                        user?.id,
                        user
                    )
                Message.MessageTypeEnum.Text ->
                    Message(
                        messageId,
                        time,
                        Message.MessageTypeEnum.Text,
                        event.message!!.body,
                        null,
                        user?.id,
                        user
                    )
                Message.MessageTypeEnum.File ->
                    Message(
                        messageId,
                        time,
                        Message.MessageTypeEnum.File,
                        event.message!!.body,
                        event.message!!.attachment?.url,
                        user?.id,
                        user,
                        event.message!!.attachment?.type,
                        event.message!!.attachment?.size,
                        event.message!!.attachment?.filename
                    )
                else ->
                    Message(
                        messageId,
                        time,
                        Message.MessageTypeEnum.Text,
                        event.message?.body,
                        null,
                        user?.id,
                        user
                    )
            }

            // Posts to the main thread, hides the pending indicator shown by tryToSendMessage,
            // appends the message and scrolls to the last item.
            runOnUiThread {
                findViewById<LottieView>(R.id.messagePending).visibility = GONE
                messageAdapter.addMessage(message)
                findViewById<RecyclerView>(R.id.messages)
                    .scrollToPosition(messageAdapter.getItems().size - 1)
            }

            // Every received message is marked as seen, including ones sent by the current user;
            // the conversation id is passed only for groups.
            viewModel.markMessageAsSeen(messageId, if (isGroupConversation) conversation?.id else null)
        }
    }


    /**
     * Reacts only when the removed user id equals the current user's id; removals of other members
     * are ignored. Returns early if conversation or its users are null.
     */
    private fun processRemovedUserEvent(channelEvent: ChannelEvent) {
        val gson = Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .build()
            .adapter<RemoveGroupMessage>(
                RemoveGroupMessage::class.java
            )
        val removeGroupMessage = gson.fromJson(channelEvent.data)
        removeGroupMessage?.let {
            val selfUserId = conversation?.users?.first { u -> u.isSelf }?.id ?: return
            if (it.userId != null && it.userId!! == selfUserId) {
                disableConversation()
            }
        }
    }

    /**
     * Always logs send_message. It adds send_attachments when any attachment is pending, then gif
     * or image by extension, ignoring case (so "A.GIF" counts as a gif), and pdf only for ".pdf"
     * files. It must run before hideAttachmentElements clears the paths.
     */
    private fun sendAnalyticsEvents() {
        getGraph(this).analyticsService.logAnalyticsEvent(this, "send_message")
        if (imagePath != null || filePath != null) {
            getGraph(this).analyticsService.logAnalyticsEvent(
                this, "send_attachments"
            )
        }
        if (imagePath != null) {
            if (imagePath!!.lowercase().endsWith(".gif")) {
                getGraph(this).analyticsService.logAnalyticsEvent(
                    this, "send_gif_attachments"
                )
            } else {
                getGraph(this).analyticsService.logAnalyticsEvent(
                    this, "send_image_attachments"
                )
            }
        }

        if (filePath != null) {
            if (filePath!!.lowercase().endsWith(".pdf")) {
                getGraph(this).analyticsService.logAnalyticsEvent(
                    this, "send_pdf_attachments"
                )
            }
        }
    }

    /**
     * Opens the picker for one PDF; the result comes back to onActivityResult under
     * RESULT_SELECT_FILE and SELECTED_DOCS.
     */
    private fun sendFile() {
        FilePickerBuilder.instance
            .setMaxCount(1)
            .sortDocumentsBy(SortingTypes.name)
            .enableDocSupport(false)
            .addFileSupport("PDF", arrayOf(".pdf"))
            .pickFile(this, RESULT_SELECT_FILE)
    }

    /**
     * Opens the picker for one photo, GIFs included; the result comes back under
     * RESULT_SELECT_PICTURE and SELECTED_PHOTOS.
     */
    private fun sendPicture() {
        FilePickerBuilder.instance
            .setMaxCount(1)
            .sortDocumentsBy(SortingTypes.name)
            .enableDocSupport(true)
            .showGifs(true)
            .pickPhoto(this, RESULT_SELECT_PICTURE)
    }

    private fun setupBottomSheetFunctionality() {
        findViewById<LinearLayout>(R.id.sendPictureButton)?.setOnClickListener { sendPicture() }
        findViewById<LinearLayout>(R.id.sendFileButton)?.setOnClickListener { sendFile() }

        // The backdrop's alpha follows the sheet's slide offset, so it fades while dragging and is
        // removed once the sheet is hidden.
        val bottomSheet = BottomSheetBehavior.from<View>(findViewById(R.id.bottom_sheet))
        bottomSheet.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                findViewById<View>(R.id.bottomSheetBackground).visibility = VISIBLE
                findViewById<View>(R.id.bottomSheetBackground).alpha = slideOffset
            }

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    findViewById<View>(R.id.bottomSheetBackground).visibility = GONE
                }
            }
        })

        // Tapping the backdrop closes the sheet only while it is fully expanded.
        findViewById<View>(R.id.bottomSheetBackground)?.setOnClickListener {
            val behavior = BottomSheetBehavior.from<LinearLayout>(findViewById(R.id.bottom_sheet))
            if (behavior.state == BottomSheetBehavior.STATE_EXPANDED) {
                behavior.state = BottomSheetBehavior.STATE_HIDDEN
            }
        }
    }

    /**
     * Registers the message observer first, then requests messages, and then watches for a new
     * conversation being created. An empty result only hides the loader.
     */
    private fun subscribe() {
        observeNonNull(viewModel.privateConversation, this) { newMessages ->
            if (newMessages.isNotEmpty()) {
                // Items are replaced only once the conversation and its users are known, because
                // senders are attached from that user list.
                if (conversation != null && conversation!!.users != null) {
                    messageAdapter.setItems(
                        addUsersToMessages(newMessages, conversation!!.users!!)
                    )
                    findViewById<RecyclerView>(R.id.messages)
                        .scrollToPosition(messageAdapter.getItems().size - 1)
                }
                // Sends the id of the first message returned by the view model, and only when the
                // conversation reports an unseen last message.
                if (conversation?.lastMessageSeen == false) {
                    viewModel.markMessageAsSeen(
                        newMessages.first().id,
                        if (isGroupConversation) conversation?.id else null
                    )
                }
            }
            findViewById<LottieView>(R.id.loader).visibility = GONE
        }

        // An existing conversation is fetched by its id; a not-yet-created one is fetched by the
        // receiver's id.
        if (conversation?.id != null) {
            findViewById<LottieView>(R.id.loader).visibility = VISIBLE
            viewModel.getConversationMessages(conversation!!.id!!)
        }
        if (conversation?.id == null && newConversationReceiver != null) {
            viewModel.getConversationMessages(newConversationReceiver!!.id)
        }

        observeNonNull(viewModel.newConversation, this) {
            // Acts only for a conversation started from this screen. It takes the new pusher
            // channel, builds a local two-member conversation from the receiver plus the current
            // user, and reloads messages by the new id.
            if (newConversation == true) {
                channelId = it.pusherChannelId
                subscribeToPush()
                if (newConversationReceiver != null && userPrefs.user != null) {
                    val self = userPrefs.user!!
                    conversation = Conversation(
                        it.conversationId,
                        it.pusherChannelId,
                        null,
                        null,
                        listOf(
                            newConversationReceiver!!,
                            ConversationUser(
                                self.messagesUserId ?: -1,
                                self.firstName,
                                self.lastName,
                                self.imageUrl,
                                self.jobTitle,
                                self.department,
                                self.phoneNumber,
                                self.email ?: "",
                                null,
                                null,
                                null,
                                true
                            )
                        ),
                        null,
                        null,
                        null,
                        null,
                        false,
                        Date()
                    )

                    findViewById<LottieView>(R.id.messagePending).visibility = GONE
                    viewModel.getConversationMessages(it.conversationId)
                }
                // Cleared so later emissions of the same LiveData do not re-run creation or log
                // the analytics event again.
                newConversation = false
                getGraph(this).analyticsService.logAnalyticsEvent(
                    this, "create_new_conversation"
                )
            }
        }
    }

    /**
     * Groups listen for new-group-message and member-removed events; private chats listen only for
     * new messages. Work runs on the io scheduler and results arrive on the main thread. Errors
     * are only logged, and a null pusher does nothing.
     */
    private fun subscribeToPush() {
        val events = if (isGroupConversation)
            listOf(NEW_GROUP_MESSAGE_EVENT, MEMBER_REMOVED_FROM_GROUP)
        else
            listOf(NEW_MESSAGE_EVENT)

        getGraph(this).messagingService.pusher?.bindPrivateChannelEvents(
            this.channelId,
            events
        )?.subscribeOn(Schedulers.io())?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(
                { event -> processEvent(event) },
                { error -> Log.d("PUSHER", "onError: ${error.message}") }
            )
    }

    /**
     * Opens the attachment sheet right away when the check returns true. Otherwise
     * onRequestPermissionsResult opens it once every permission is granted.
     */
    private fun tryToSendFile() {
        if (checkPermissionsAndRequest(listOf(WRITE_EXTERNAL_STORAGE, CAMERA))) {
            val bottomSheetBehavior = BottomSheetBehavior.from<LinearLayout>(findViewById(R.id.bottom_sheet))
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    /**
     * Sends nothing when the text is empty and no attachment is pending; text made only of spaces
     * is still sent. An image takes priority over a file, and a file over plain text.
     */
    private fun tryToSendMessage() {
        val messageText = findViewById<EmojiAppCompatEditText>(R.id.messageEditText).text.toString()
        if (messageText.isEmpty() && imagePath == null && filePath == null) {
            return
        }
        if (isGroupConversation) {
            // Group sends need the conversation id; private sends need the other user's id from
            // getOtherUserId.
            conversation?.id?.let {
                when {
                    imagePath != null -> viewModel.sendPictureToGroup(messageText, imagePath!!, it)
                    filePath != null -> viewModel.sendFileToGroup(messageText, filePath!!, it)
                    else -> viewModel.sendMessageToGroup(messageText, it)
                }
            }
        } else {
            getOtherUserId()?.let {
                when {
                    imagePath != null -> viewModel.sendPictureToUser(
                        messageText,
                        imagePath!!,
                        it
                    )
                    filePath != null -> viewModel.sendFileToUser(
                        messageText,
                        filePath!!,
                        it
                    )
                    else -> viewModel.sendMessageToUser(
                        messageText,
                        it
                    )
                }
            }
        }
        // Analytics runs before the attachments are cleared, because it reads the paths. The
        // pending indicator stays visible until a pushed message or a created conversation hides
        // it.
        sendAnalyticsEvents()
        findViewById<EmojiAppCompatEditText>(R.id.messageEditText).setText("")
        hideAttachmentElements()
        findViewById<LottieView>(R.id.messagePending).visibility = VISIBLE
    }

    /**
     * Leaves the current channel; a null pusher does nothing and only success is logged.
     */
    private fun unsubscribe() {
        getGraph(this).messagingService.pusher?.unsubscribeFromChannel(channelId)
            ?.subscribeOn(Schedulers.io())?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe { Log.d("PUSHER", "unsubscribed") }
    }

    /**
     * On an OK result, closes the sheet, takes the first picked path, shows its preview and stores
     * it as the pending attachment. Pictures are rotated on disk before imagePath is set.
     * Cancelled results are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when {
            requestCode == RESULT_SELECT_FILE && resultCode == Activity.RESULT_OK -> {
                BottomSheetBehavior.from<LinearLayout>(findViewById(R.id.bottom_sheet))
                    .setState(BottomSheetBehavior.STATE_HIDDEN)
                data?.getStringArrayListExtra("SELECTED_DOCS")?.firstOrNull()?.let {
                    loadFilePreviewMessage(it)
                    filePath = it
                }
            }
            requestCode == RESULT_SELECT_PICTURE && resultCode == Activity.RESULT_OK -> {
                BottomSheetBehavior.from<LinearLayout>(findViewById(R.id.bottom_sheet))
                    .setState(BottomSheetBehavior.STATE_HIDDEN)
                data?.getStringArrayListExtra("SELECTED_PHOTOS")?.firstOrNull()?.let {
                    loadImagePreviewMessage(it)
                    checkIfImageNeedsRotation(it)
                    imagePath = it
                }
            }
            else -> {}
        }
    }

    override fun onApiError(error: Exception) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_conversation)

        // On recreation, saved state takes priority over the intent extras.
        getStateVars(savedInstanceState ?: intent.extras)

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<Toolbar>(R.id.toolbar)?.setNavigationOnClickListener { onBackPressed() }

        // The attachment sheet starts hidden and opens only through tryToSendFile or a permission
        // grant.
        val bottomSheet = BottomSheetBehavior.from<LinearLayout>(findViewById(R.id.bottom_sheet))
        bottomSheet.state = BottomSheetBehavior.STATE_HIDDEN

        // Opened from a notification: it waits for the conversation list and ignores emissions
        // without the matching id. It then loads the conversation, sets the channel and
        // subscribes. The list request is made only after the observer is registered.
        if (conversationIdFromNotification != 0L) {
            setTitle("")
            observeNonNull(messagingViewModel.conversations, this) {
                conversation = it.firstOrNull { c -> c.id == conversationIdFromNotification } ?: return@observeNonNull
                loadExistingConversation()
                if (groupWasRemoved) {
                    findViewById<LinearLayout>(R.id.removedGroupView).visibility = VISIBLE
                    findViewById<ConstraintLayout>(R.id.editArea).visibility = GONE
                }
                channelId = conversation?.channelId.toString()
                subscribe()
                findViewById<LottieView>(R.id.loader).visibility = VISIBLE
            }
            messagingViewModel.getConversations()
        } else {
            // A not-yet-created conversation has no channel yet, so only the avatar and title come
            // from the receiver.
            if (newConversation == true) {
                loadConversationAvatar(newConversationReceiver?.image, false)
                val title = "${newConversationReceiver?.firstName} ${newConversationReceiver?.lastName}"
                setTitle(title)
            } else {
                loadExistingConversation()
            }
        }
        // The RecyclerView is given its adapter before subscribe, so the first message load has a
        // list to fill.
        prepareConversationLayout()

        if (conversationIdFromNotification == 0L) {
            subscribe()
        }

        // In the notification path, groupWasRemoved is still false at this point, so the listeners
        // are wired here and the later observer hides the input area itself.
        if (groupWasRemoved) {
            findViewById<LinearLayout>(R.id.removedGroupView).visibility = VISIBLE
            findViewById<ConstraintLayout>(R.id.editArea).visibility = GONE
        } else {
            findViewById<ImageView>(R.id.sendMessageButton)?.setOnClickListener { tryToSendMessage() }
            // The keyboard Done action sends and consumes the event; other actions fall through to
            // the default handling.
            findViewById<EmojiAppCompatEditText>(R.id.messageEditText)?.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    tryToSendMessage()
                    return@setOnEditorActionListener true
                }
                false
            }
            findViewById<ImageView>(R.id.selectFileButton)?.setOnClickListener { tryToSendFile() }
            setupBottomSheetFunctionality()
            findViewById<AppCompatImageView>(R.id.removePictureButton)?.setOnClickListener {
                hideAttachmentElements()
            }
        }
    }

    /**
     * Uses a vertical, non-reversed layout, so the newest message is at the bottom and the code
     * scrolls to the last index.
     */
    private fun prepareConversationLayout() {
        findViewById<RecyclerView>(R.id.messages).apply {
            layoutManager = LinearLayoutManager(this@ConversationActivity, LinearLayoutManager.VERTICAL, false)
            adapter = messageAdapter
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Leaves whatever channelId holds at destruction, which may still be empty if no channel
        // was ever set.
        unsubscribe()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Applies to any request code. An empty result array, as when the request is cancelled,
        // leaves the sheet closed.
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            BottomSheetBehavior.from<LinearLayout>(findViewById(R.id.bottom_sheet))
                .setState(BottomSheetBehavior.STATE_EXPANDED)
        }
    }

    override fun onResume() {
        super.onResume()

        // Creates a new listener on each resume and scrolls to the latest message whenever the
        // keyboard opens.
        KeyboardEventListener(this) { isOpen ->
            if (isOpen) {
                findViewById<RecyclerView>(R.id.messages)
                    .scrollToPosition(messageAdapter.getItems().size - 1)
            }
        }
    }

    override fun permissionDenied() {
        super<PermissionCallBack>.permissionDenied()
    }

    override fun permissionGranted() {
        super<PermissionCallBack>.permissionGranted()
    }
}
