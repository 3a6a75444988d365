/*
 * Shows a manager's introduction (title, description, and an image or a video) loaded through
 * ManagerViewModel, lets the user edit the text or replace the media, saves the changes and
 * resends the introduction to the NewHire passed in the launching intent. onCreate reads that
 * extra and calls init, which subscribes to the view model's LiveData; the first emission fills
 * the fields and, when a video URL is present, builds an ExoPlayer and prepares it. Picked or
 * cropped media returns through onActivityResult, which sets apkURI and the
 * imageHasChanged/videoHasChanged flags. dataHasChanged compares the fields and flags with the
 * values last received from the API, and beforeUploadIntroduction turns them into media info for
 * saveMyIntroduction. The activity owns the player: it pauses it in onPause, releases it in
 * onDestroy, and its first ready state starts the reveal of the video controls.
 */
package com.taltaza.io.views.activities

import android.Manifest
import android.animation.Animator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.TextureView
import android.view.View
import android.view.WindowManager
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.core.net.toUri
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.lifecycle.ViewModelProviders

import com.taltaza.io.R
import com.taltaza.io.getGraph
import com.taltaza.io.adapter.ManagerTagPresenter
import com.taltaza.io.extensions.fixScrolling
import com.taltaza.io.extensions.observe
import com.taltaza.io.extensions.getDpiTopx
import com.taltaza.io.extensions.onClick
import com.taltaza.io.extensions.visible
import com.taltaza.io.extensions.visibleOrGone
import com.taltaza.io.extensions.openMediaCropper
import com.taltaza.io.extensions.openMediaCropperWithUri
import com.taltaza.io.helpers.extractImageInfo
import com.taltaza.io.helpers.extractVideoInfo
import com.taltaza.io.helpers.requestPermissionForCamera
import com.taltaza.io.helpers.addSubtitleSourceIfExists
import com.taltaza.io.helpers.isReadExternalStoragePermissionGranted
import com.taltaza.io.helpers.isWriteExternalStoragePermissionGranted
import com.taltaza.io.helpers.requestPermissionForReadWriteExternalStorage
import com.taltaza.io.helpers.MediaHelper
import com.taltaza.io.models.NewHire
import com.taltaza.io.util.animate
import com.taltaza.io.util.getApplicationName
import com.taltaza.io.util.FileUtils
import com.taltaza.io.viewmodel.ManagerViewModel
import com.taltaza.io.viewmodel.ViewModelFactory
import com.canhub.cropper.CropImage
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.decoder.DecoderCounters
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.otaliastudios.autocomplete.AutocompleteCallback
import com.otaliastudios.autocomplete.Autocomplete
import com.otaliastudios.autocomplete.CharPolicy

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions

import kotlinx.android.synthetic.main.activity_resend_introduction.*


class ResendIntroductionActivity : AppCompatActivity(), Player.EventListener,
    AnalyticsListener {

    // Created lazily on first use, so the view model is fetched only once init runs;
    // ViewModelProviders returns the same instance for this activity across configuration changes.
    private val viewModel by lazy {
        ViewModelProviders.of(this, ViewModelFactory.getInstance(this)).get(ManagerViewModel::class.java)
    }
    private lateinit var iconItem: MenuItem
    // Set to "image" or "video" just before a pick is started, and read in onActivityResult to
    // resolve the returned URI. Being lateinit, it must be assigned before that read.
    private lateinit var requestedMimeType: String

    private var player: SimpleExoPlayer? = null
    private var trackSelector: DefaultTrackSelector? = null
    private var mainHandler: Handler? = null
    // These two flags make the observer load the image, and build and prepare the player, only on
    // the first matching emission instead of on every refresh.
    private var firstTimeImageIsLoaded = true
    private var firstTimeVideoIsLoading = true
    // True from the moment prepareVideoPlayer starts until the player first reports STATE_READY,
    // so the reveal animation in onPlayerStateChanged runs once per preparation.
    private var videoIsPreparing = false
    // Holds the URI of newly chosen media, either the cropped image or the picked video.
    // beforeUploadIntroduction resets it to Uri.EMPTY once the upload has been started.
    private var apkURI: Uri = Uri.EMPTY
    // Local file path of the cropped image, taken from the cropper result and passed to
    // extractImageInfo together with apkURI.
    private var uriImagePath: String? = ""
    private var videoHasChanged: Boolean = false
    private var imageHasChanged: Boolean = false
    // Final height of the video area in dp. getDpiTopx converts it to pixels as the end value of
    // the reveal animator.
    private var videoHeightDP = 200
    // The title and description as last received from the API. They are the baseline against which
    // dataHasChanged compares the edit fields.
    private var titleFromApi = ""
    private var descriptionFromApi = ""
    // Flipped by editIntroButton. validateEditFields reads it to enable the fields and to switch
    // between the confirm button and the check icon.
    private var editMode = false

    // Read from the ARG_NEW_HIRE extra in onCreate. When it or its id is null, every resend path
    // silently skips the call.
    private var newHire: NewHire? = null

    // Saves only when something differs from the API values. Image info wins over video info: if
    // imageHasChanged, the cropped image is described; otherwise extractImageInfo is skipped and
    // extractVideoInfo is called, even for a text-only edit, with videoHasChanged telling it
    // whether a new video exists.
    private fun beforeUploadIntroduction(isSend: Boolean = false) {
        if(dataHasChanged()){
            val mediaInfo = if(imageHasChanged){
                extractImageInfo(this, imageHasChanged, apkURI, uriImagePath)
            } else {
                extractVideoInfo(this, videoHasChanged, apkURI)
            }
            uploadMyIntroduction(mediaInfo, isSend)
            // Cleared right after the upload is started, because mediaInfo already holds what the
            // upload needs. imageHasChanged stays true here; the myIntroduction observer clears it
            // when it reloads the image URL.
            apkURI = Uri.EMPTY
            videoHasChanged = false
            getGraph(this).analyticsService.logAnalyticsEvent(this, "edited_my_introduction")
        }
    }
    
    // Example: API title "Hi", field "Hi", same description and no media flags set gives false, so
    // the confirm button resends directly without saving.
    private fun dataHasChanged(): Boolean {
        return titleFromApi != myIntroductionTitleEdit.text?.toString() || descriptionFromApi != myIntroductionContentEdit.text?.toString() || videoHasChanged || imageHasChanged
    }

    // Must run before prepareVideoPlayer, which shows a "no player" toast and returns while player
    // is null. The no-argument Handler binds to the calling thread's looper.
    private fun initVideo() {
        mainHandler = Handler()
        val videoTrackSelectionFactory = AdaptiveTrackSelection.Factory()
        val trackSelector = DefaultTrackSelector(videoTrackSelectionFactory)
        player = SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).build()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    // Passes the current URL, position, playWhenReady and volume, so the full-screen activity can
    // continue from the same state.
    private fun openVideoFullScreenWithPlayerState() {
        FullScreenVideoActivity()
        val intent = Intent(this, FullScreenVideoActivity::class.java)
        intent.putExtra(FullScreenVideoActivity.ARG_VIDEO_URI, currentVideoUrl)
        intent.putExtra(FullScreenVideoActivity.ARG_MILLI_SECONDS_PLAYING, player?.currentPosition)
        intent.putExtra(FullScreenVideoActivity.ARG_IS_VIDEO_PLAYER_PLAYING, player?.playWhenReady)
        intent.putExtra(FullScreenVideoActivity.ARG_VIDEO_VOLUME, player?.volume)
        startActivityForResult(intent, FullScreenVideoActivity.ARG_FULL_SCREEN_VIDEO)
    }

    private fun openVideoFullScreen() {
        FullScreenVideoActivity()
        val intent = Intent(this, FullScreenVideoActivity::class.java)
        intent.putExtra(FullScreenVideoActivity.ARG_VIDEO_URI, currentVideoUrl)
        intent.putExtra(FullScreenVideoActivity.ARG_MILLI_SECONDS_PLAYING, player?.currentPosition)
        intent.putExtra(FullScreenVideoActivity.ARG_IS_VIDEO_PLAYER_PLAYING, player?.playWhenReady)
        intent.putExtra(FullScreenVideoActivity.ARG_VIDEO_VOLUME, player?.volume)
        startActivityForResult(intent, FullScreenVideoActivity.ARG_FULL_SCREEN_VIDEO)
    }

    private fun pickImageOrVideo(mimeType: String) {
        val allIntents = java.util.ArrayList<Intent>()
        // When the cropper library needs the camera permission, ask for it instead of opening the chooser
        if (!CropImage.isExplicitCameraPermissionRequired(this)) {
            val packageManager: PackageManager = this.packageManager

            //Camera Intent
            allIntents.addAll(MediaHelper.getCameraIntents(this, packageManager, mimeType))

            //Gallery Intent
            var galleryIntents: List<Intent>
            val packageManager2: PackageManager = this.packageManager
            galleryIntents = MediaHelper.getGalleryIntents(packageManager2, Intent.ACTION_GET_CONTENT, mimeType)
            // Falls back to ACTION_PICK when no gallery app answers ACTION_GET_CONTENT for this
            // mime type.
            if (galleryIntents.size == 0) {
                val packageManager3: PackageManager = this.packageManager
                galleryIntents = MediaHelper.getGalleryIntents(packageManager3, Intent.ACTION_PICK, mimeType)
            }
            allIntents.addAll(galleryIntents)

            //Chooser of filesystem options.
            val target: Intent
            // A chooser takes one target plus extra initial intents. The last collected intent
            // becomes the target and is removed so it is not listed twice. Example: camera [A] and
            // gallery [B, C] give target C with initial intents [A, B]. With nothing found, an
            // empty Intent is used.
            if (allIntents.isEmpty()) {
                target = Intent()
            } else {
                target = allIntents[allIntents.size - 1]
                allIntents.removeAt(allIntents.size - 1)
            }

            val chooserIntent = Intent.createChooser(target, "Choose")

            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, allIntents.toTypedArray())

            // The chosen media comes back to onActivityResult under request code 333.
            this.startActivityForResult(chooserIntent, 333)
        } else {
            // When the cropper library reports that an explicit camera permission is needed, the
            // permission is requested instead of showing the chooser.
            requestPermissionForCamera(this)
        }
    }

    // Remembered so the full-screen intent can replay the same video.
    private var currentVideoUrl: String? = null
    private fun prepareVideoPlayer(videoUrl: String) {
        currentVideoUrl = videoUrl
        videoIsPreparing = true
        val uri = videoUrl.toUri()
        // currentVideoUrl and videoIsPreparing are already set when this early return happens.
        val player = player ?: run {
            Toast.makeText(this, getString(R.string.no_player_available), Toast.LENGTH_LONG).show()
            return
        }

        buttonWelcomeFullScreenVideo?.setOnClickListener {
            openVideoFullScreenWithPlayerState()
        }
        fragmentVideo?.requestFocus()

        fragmentVideo?.controllerShowTimeoutMs = 2500

        val bandwidthMeter = DefaultBandwidthMeter()

        // Returns quietly, leaving the player unprepared, if baseContext is not available.
        val baseContext = baseContext ?: return
        val userAgent = Util.getUserAgent(this, getApplicationName(baseContext))

        val dataSourceFactory = DefaultDataSourceFactory(this,
            userAgent, bandwidthMeter)
        val mediaItem = MediaItem.Builder()
            .setUri(uri)
            .build()
        val mediaSource: MediaSource = ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
        // When addSubtitleSourceIfExists returns null, no media source is set and prepare runs
        // with whatever source the player already had.
        val mediaSourceWithCaptions = addSubtitleSourceIfExists(player, dataSourceFactory, mediaSource, "")

        if (mediaSourceWithCaptions != null) {
            player.setMediaSource(mediaSourceWithCaptions)
        }

        player.prepare()
        player.addListener(this)
        player.addAnalyticsListener(this)

        // Detaches any earlier surface before binding fragmentVideo's TextureView, so a
        // re-prepared player renders into the current view.
        player.clearVideoSurface()
        player.setVideoTextureView(fragmentVideo?.videoSurfaceView as TextureView)

        // Seeks one millisecond past the current position; on a fresh player at 0 this lands at 1
        // ms.
        player.seekTo(player.currentPosition + 1L)
        player.repeatMode = Player.REPEAT_MODE_OFF
        // The first load starts muted. Later preparations, such as after picking a new video, keep
        // the volume the user last set.
        player.volume = if (firstTimeVideoIsLoading) 0f else player.volume
        fragmentVideo?.player = player
        player.playWhenReady = true

        // Syncs the icon with the volume just set, so a muted first load shows the volume-off
        // icon.
        setVolumeIcons()

        buttonVolumeWelcomeVideo?.onClick {
            toggleVolume()
        }
    }

    // Nulling the reference lets onActivityResult see player == null and build a fresh player with
    // initVideo.
    private fun releasePlayer() {
        if (player != null) {
            player?.release()
            player = null
            trackSelector = null
        }
    }

    // A null player counts as volume 0, so the toggle goes to 0.8; the safe calls then make it a
    // no-op. Any volume above 0 is muted.
    private fun toggleVolume() {
        if((player?.volume ?: 0f) > 0f) {
            player?.volume = 0f
        } else {
            player?.volume = 0.8f
        }
        setVolumeIcons()
    }

    // The off icon appears only when the volume is exactly 0. With no player the comparison is
    // null == 0f, which is false, so the volume-up icon shows.
    private fun setVolumeIcons() {
        if(player?.volume == 0f) {
            buttonVolumeWelcomeVideo?.setImageResource(R.drawable.ic_volume_off)
        } else {
            buttonVolumeWelcomeVideo?.setImageResource(R.drawable.ic_volume_up)
        }
    }

    // Attaches tag autocompletion, triggered by the '*' character, to both text fields. They share
    // one presenter setup, one white popup background and one callback.
    private fun setupTags() {
        val callback = object: AutocompleteCallback<ManagerTag> {
            override fun onPopupVisibilityChanged(shown: Boolean) {

            }

            // The query range covers the text typed after the trigger character. Starting the
            // replacement at range[0] - 1 replaces the '*' too, so "hi *ma" with range [4, 6]
            // replaces indices 3 to 6 with the tag. No range means the click is not handled.
            override fun onPopupItemClicked(editable: Editable, item: ManagerTag): Boolean {
                val range = CharPolicy.getQueryRange(editable) ?: return false
                editable.replace(range[0] - 1, range[1], item.tag);
                return true;
            }
        }

        val bg = ColorDrawable(Color.WHITE)

        Autocomplete.on<ManagerTag>(myIntroductionContentEdit).with(6F).with(CharPolicy('*'))
            .with(ManagerTagPresenter(this)).with(bg).with(callback).build()

        Autocomplete.on<ManagerTag>(myIntroductionTitleEdit).with(6F).with(CharPolicy('*'))
            .with(ManagerTagPresenter(this)).with(bg).with(callback).build()

        myIntroductionContentEdit?.fixScrolling()
        myIntroductionTitleEdit?.fixScrolling()
    }

    // Starts translation and rotation animations on both media buttons through the project's
    // animate helper, then reveals the title and content edit layouts.
    private fun showEditFields() {
        animate(this, cameraButtonLayout, 0f, 0.75f, 200f, DynamicAnimation.TRANSLATION_X).start()
        animate(this, cameraButtonLayout, 0f, 1f, 200f, DynamicAnimation.ROTATION).start()

        animate(this, mediaButtonLayout, 0f, 0.75f, 200f, DynamicAnimation.TRANSLATION_X).start()
        animate(this, mediaButtonLayout, 0f, 1f, 200f, DynamicAnimation.ROTATION).start()

        editTitleLayout?.visible()
        editContentLayout?.visible()

    }

    private fun showOptionsDialog(){
        val alertDialog = AlertDialog.Builder(this)
        val inflater = LayoutInflater.from(this)
        val view = inflater.inflate(R.layout.dialog_introduction_media_options, null)
        alertDialog.setView(view)

        val photoBtn = view.findViewById<AppCompatButton>(R.id.photoBtn)
        val videoBtn = view.findViewById<AppCompatButton>(R.id.videoBtn)
        val cancelBtn = view.findViewById<AppCompatButton>(com.taltaza.io.roland.R.id.cancelBtn)

        val dialog = alertDialog.create()

        // A video pick needs both read and write storage permissions. Without them, the
        // permissions are requested and a toast is shown. The dialog is dismissed in both cases.
        videoBtn?.setOnClickListener {
            if (isReadExternalStoragePermissionGranted(this) && isWriteExternalStoragePermissionGranted(this)) {
                requestedMimeType = "video"
                this.pickImageOrVideo("video")
            } else {
                requestPermissionForReadWriteExternalStorage(this)
                Toast.makeText(this, getString(R.string.permission_not_granted), Toast.LENGTH_SHORT).show()
            }
            dialog.dismiss()
        }
        // The photo option goes straight to the cropper, with no storage check, after recording
        // "image" as the requested type.
        photoBtn?.setOnClickListener {
            requestedMimeType = "image"
            this.openMediaCropper()
            dialog.dismiss()
        }
        cancelBtn?.setOnClickListener {
            dialog.dismiss()
        }

        // The window attributes are changed before show(): the dialog sits at the bottom, fills
        // the width, uses the slide style and has a transparent window background, so only the
        // inflated layout is visible.
        var params = dialog.window?.attributes
        params?.gravity = android.view.Gravity.BOTTOM
        params?.windowAnimations = R.style.DialogAnimation
        params?.width = WindowManager.LayoutParams.MATCH_PARENT
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.window?.attributes = params
        dialog.show()
    }

    // Only pauses. The player keeps its position and buffers until releasePlayer runs.
    private fun videoGoToBackground() {
        player?.playWhenReady = false
    }


    // Needs the layout from setContentView, because the synthetic view properties resolve against
    // it. The fetch is started before the observers are attached, and LiveData delivers the latest
    // value to them once they observe.
    fun init() {
        viewModel.getMyIntroduction()

        viewModel.myIntroduction.observe(this) {
            if (it != null) {
                myIntroductionTitleEdit?.setText(it.title ?: "")
                val content = it.description ?: ""
                titleFromApi = it.title ?: ""
                descriptionFromApi = it.description ?: ""
                // Removes every <style>...</style> block before showing the text. DOT_MATCHES_ALL
                // lets a block span lines, and the lazy .*? stops at the first closing tag, so
                // text between two blocks is kept. Example: "<style>p{}</style>Hello" becomes
                // "Hello".
                val textWithoutStyles = content.replace(Regex("<style.*?</style>", setOf(RegexOption.MULTILINE, RegexOption.DOT_MATCHES_ALL)), "")
                myIntroductionContentEdit?.setText(textWithoutStyles)

                it.imageUrl.let { url ->
                    if ((imageHasChanged || firstTimeImageIsLoaded) && url != null) {
                        imageHasChanged = false
                        firstTimeImageIsLoaded = false
                        Glide
                            .with(this)
                            .load(url)
                            .apply(
                                RequestOptions()
                                    .placeholder(R.drawable.placeholder_image)
                                    .error(R.drawable.placeholder_image).transform(CenterCrop(), RoundedCorners(getDpiTopx(4)))
                            )
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(myIntroductionPicture)
                    }
                }
                if(it.videoUrl != null){
                    // The player is built and prepared only for the first video URL. Later
                    // emissions leave the playing video untouched.
                    if (firstTimeVideoIsLoading) {
                        videoHasChanged = false
                        myIntroductionPicture.visibility = View.GONE
                        loaderWelcomeVideo?.visibility = View.VISIBLE
                        initVideo()
                        prepareVideoPlayer(it.videoUrl)
                        firstTimeVideoIsLoading = false
                    }
                } else {
                    // With no video URL, the whole video area is hidden and the picture view
                    // stays.
                    videoLayout?.visibility = View.GONE
                }
            }
        }

        // Both loading flags drive the same spinner, so whichever emits last decides its
        // visibility.
        viewModel.loadingMyIntroduction.observe(this){
            it?.let {
                if (it) {
                    loadingProgress?.visibility = View.VISIBLE
                } else {
                    loadingProgress?.visibility = View.GONE
                }
            }
        }

        viewModel.loading.observe(this){ loading ->
            loading?.let {
                if (it) {
                    loadingProgress?.visibility = View.VISIBLE
                } else {
                    loadingProgress?.visibility = View.GONE
                }
            }
        }

        // A true doneFlag closes the screen; no other state is cleared first.
        viewModel.doneFlag.observe(this) {
            it?.let {
                if (it) finish()
            }
        }

        getGraph(this).analyticsService.logScreen(this, "my_introduction_screen")

        showEditFields()

        cameraButton?.setOnClickListener {
            openMediaCropper()
        }

        mediaButton?.onClick {
            showOptionsDialog()
        }

        // With pending edits, the introduction is saved first and the resend happens in the save
        // callback because isSend is true. Without edits, it is resent at once. Both paths need
        // newHire's id.
        confirmBtn?.setOnClickListener {
            if(dataHasChanged()){
                beforeUploadIntroduction(true)
            } else {
                newHire?.id?.let {
                    viewModel.resendIntroduction(it)
                }
            }
        }

        buttonClose?.setOnClickListener {
            finish()
        }

        // Each toggle runs validateEditFields, which also saves any pending changes.
        editIntroButton?.setOnClickListener {
            editMode = !editMode
            validateEditFields()
        }
    }

    // Saving runs on every toggle, whether entering or leaving edit mode. While editing, the
    // fields are enabled and the confirm button is hidden; leaving edit mode reverses both.
    private fun validateEditFields() {
        beforeUploadIntroduction()
        if(editMode) {
            confirmBtn?.visibleOrGone(false)
            editIntroButton?.setImageResource(R.drawable.ic_check_succes)
            myIntroductionTitleEdit?.isEnabled = true
            myIntroductionContentEdit?.isEnabled = true
        } else {
            editIntroButton?.setImageResource(R.drawable.ic_edit)
            myIntroductionTitleEdit?.isEnabled = false
            myIntroductionContentEdit?.isEnabled = false
            confirmBtn?.visibleOrGone(true)
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        imageIntent: Intent?
    )  {
        super.onActivityResult(requestCode, resultCode, imageIntent)
        when (requestCode) {
            // Results from the chooser opened by pickImageOrVideo. MediaHelper resolves the URI
            // using requestedMimeType.
            333 -> if (resultCode == Activity.RESULT_OK) {
                val imageUri = MediaHelper.getCaptureMediaResultUri(this, imageIntent, requestedMimeType)
                if (imageUri != null) {
                    // The media kind is taken from whether the URI string contains "image" or
                    // "video". Images go through the cropper, whose result arrives later; videos
                    // are checked here.
                    if(imageUri.toString().contains("image")){
                        openMediaCropperWithUri(imageUri)
                    } else if(imageUri.toString().contains("video")){
                        val file = FileUtils.getFile(this, imageUri)
                        file?.let {
                            val fileLenMB = FileUtils.getFileSizeInMB(it)
                            // The video must be smaller than MAXIMUM_VIDEO_SIZE_IN_MB_ALLOWED as
                            // FileUtils measures it. Larger files only trigger a toast, and no
                            // state changes.
                            if(fileLenMB < MAXIMUM_VIDEO_SIZE_IN_MB_ALLOWED) {
                                myIntroductionPicture?.visibility = View.GONE
                                videoLayout?.visibility = View.VISIBLE
                                apkURI = imageUri
                                videoHasChanged = true
                                // A player exists only if the loaded introduction had a video or
                                // one was picked earlier, so it is built here when missing.
                                if (player == null) {
                                    initVideo()
                                }
                                prepareVideoPlayer(imageUri.toString())
                            } else {
                                Toast.makeText(this, getString(R.string.message_file_size), Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                }
            }
            // Cropper results are read with CropImage.getActivityResult. On success, the picture
            // replaces the video area and imageHasChanged is set. apkURI is replaced only when a
            // content URI is present, and the preview loads that local URI.
            203 -> {
                val imageUriResult = CropImage.getActivityResult(imageIntent)
                if (resultCode == RESULT_OK) {
                    myIntroductionPicture?.visibility = View.VISIBLE
                    videoLayout?.visibility = View.GONE
                    imageHasChanged = true
                    imageUriResult?.uriContent?.let {
                        apkURI = it
                    }
                    uriImagePath = imageUriResult?.getUriFilePath(this)
                    Glide
                        .with(this)
                        .load(apkURI)
                        .apply(
                            RequestOptions()
                                .placeholder(R.drawable.placeholder_image)
                                .error(R.drawable.placeholder_image).transform(CenterCrop(), RoundedCorners(getDpiTopx(4)))
                        )
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(myIntroductionPicture)
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // Once the requested permission is granted, the video pick that needed it is retried.
            555 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestedMimeType = "video"
                    this.pickImageOrVideo("video")
                }
            }
            777 -> if (grantResults.isNotEmpty()) grantResults[0]
        }
    }

    // mediaInfo.first and .second go to saveMyIntroduction together with the current field text. A
    // result with non-null data counts as success; only then, and only when isSend is true, is the
    // introduction resent.
    private fun uploadMyIntroduction(mediaInfo: Pair<String?, String?>, isSend: Boolean) {
        if(videoHasChanged) {
            Toast.makeText(this, getString(R.string.uploading), Toast.LENGTH_LONG).show()
        }
        loadingProgress?.visibility = View.VISIBLE
        viewModel.saveMyIntroduction(mediaInfo.first, mediaInfo.second, myIntroductionTitleEdit?.text.toString(),myIntroductionContentEdit?.text.toString()) {
            if (it.data != null) {
                Toast.makeText(this, getString(R.string.edited_message), Toast.LENGTH_LONG).show()
                if(isSend) {
                    newHire?.id?.let { id ->
                        viewModel.resendIntroduction(id)
                    }
                }
            } else {
                val message = getString(R.string.error) + it.error?.cause?.toString()
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
            }
            // The loading flag is cleared after both success and failure, which hides the spinner
            // through its observer.
            viewModel.loadingMyIntroduction.value = false
        }

    }

    companion object {
        /**
         * Upper bound in megabytes, compared against the picked video's size in onActivityResult.
         */
        const val MAXIMUM_VIDEO_SIZE_IN_MB_ALLOWED = 35
        const val READ_EXTERNAL_STORAGE_PERMISSION_NAME = Manifest.permission.READ_EXTERNAL_STORAGE
        const val WRITE_EXTERNAL_STORAGE_PERMISSION_NAME = Manifest.permission.READ_EXTERNAL_STORAGE
        /**
         * Extras key under which the launching intent passes the NewHire Parcelable.
         */
        const val ARG_NEW_HIRE = "new_hire"
    }

    // setContentView must come before init, because init touches the synthetic views. newHire is
    // read first so the confirm handlers can use it.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_resend_introduction)
        newHire = intent.extras?.getParcelable(ARG_NEW_HIRE)
        init()
    }


    // Frees the player's decoders and surface when the activity is destroyed.
    override fun onDestroy() {
        super.onDestroy()
        releasePlayer()
    }

    override fun onPause() {
        super.onPause()
        videoGoToBackground()
    }

    // On the first STATE_READY after a preparation, the loader is hidden, the video view fades in,
    // and a ValueAnimator runs from 0 to the pixel height of 200 dp. No update listener is
    // attached, so its only effect is showing the full-screen and volume buttons when it ends,
    // after ValueAnimator's default duration.
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        if (videoIsPreparing && playbackState == Player.STATE_READY) {
            videoIsPreparing = false
            loaderWelcomeVideo?.visibility = View.GONE
            fragmentVideo?.let {
                animate(this, it, 1f, 0.75f, 50f, DynamicAnimation.ALPHA).start()
                ValueAnimator.ofInt(0, getDpiTopx(videoHeightDP)).apply {
                    addListener(object :Animator.AnimatorListener{
                        override fun onAnimationRepeat(animation: Animator?) = Unit

                        override fun onAnimationEnd(animation: Animator) {
                            buttonWelcomeFullScreenVideo?.visible()
                            buttonVolumeWelcomeVideo?.visible()
                        }

                        override fun onAnimationCancel(animation: Animator?) = Unit

                        override fun onAnimationStart(animation: Animator) = Unit

                    })
                    start()
                }
            }
        }

        // The screen is kept on only while playback can progress: not ended, not idle, and
        // playWhenReady set.
        if (playbackState == Player.STATE_ENDED || playbackState == Player.STATE_IDLE || !playWhenReady) {
            fragmentVideo?.keepScreenOn = false
        } else {
            fragmentVideo?.keepScreenOn = true
        }
    }

    // These analytics callbacks only forward to the interface defaults and add no behaviour.
    override fun onAudioEnabled(eventTime: AnalyticsListener.EventTime, decoderCounters: DecoderCounters) {
        super.onAudioEnabled(eventTime, decoderCounters)
    }
    override fun onVideoEnabled(eventTime: AnalyticsListener.EventTime, decoderCounters: DecoderCounters) {
        super.onVideoEnabled(eventTime, decoderCounters)
    }
    override fun onRenderedFirstFrame(eventTime: AnalyticsListener.EventTime, surface: Any,
                                      renderTimeUs: Long) {
        super.onRenderedFirstFrame(eventTime, surface, renderTimeUs)
    }
    override fun onAudioDisabled(eventTime: AnalyticsListener.EventTime, decoderCounters: DecoderCounters) {
        super.onAudioDisabled(eventTime, decoderCounters)
    }
    override fun onAudioInputFormatChanged(eventTime: AnalyticsListener.EventTime, format: Format,
                                           decoderReuseEvaluation: DecoderReuseEvaluation?
    ) {
        super.onAudioInputFormatChanged(eventTime, format, decoderReuseEvaluation)
    }
    override fun onVideoInputFormatChanged(eventTime: AnalyticsListener.EventTime, format: Format,
                                           decoderReuseEvaluation: DecoderReuseEvaluation?
    ) {
        super.onVideoInputFormatChanged(eventTime, format, decoderReuseEvaluation)
    }
    override fun onVideoDisabled(eventTime: AnalyticsListener.EventTime, decoderCounters: DecoderCounters) {
        super.onVideoDisabled(eventTime, decoderCounters)
    }

    // These player callbacks forward to Player.EventListener's default implementations.
    override fun onPlaybackStateChanged(state: Int) {
        super<Player.EventListener>.onPlaybackStateChanged(state)
    }

    override fun onIsLoadingChanged(isLoading: Boolean) {
        super<Player.EventListener>.onIsLoadingChanged(isLoading)
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        super<Player.EventListener>.onIsPlayingChanged(isPlaying)
    }

    override fun onDecoderDisabled(
        eventTime: AnalyticsListener.EventTime,
        trackType: Int,
        decoderCounters: DecoderCounters
    ) {
        super.onDecoderDisabled(eventTime, trackType, decoderCounters)
    }

    override fun onDecoderEnabled(
        eventTime: AnalyticsListener.EventTime,
        trackType: Int,
        decoderCounters: DecoderCounters
    ) {
        super.onDecoderEnabled(eventTime, trackType, decoderCounters)
    }

}
