/*
 * Shows an introduction made of a title, a text description and either an image or a video, and
 * lets it be edited and saved through ManagerViewModel. onCreate asks the view model for the
 * introduction and observes it, filling both the read-only views and the edit fields, and either
 * loads the image with Glide or builds an ExoPlayer for the video. The edit menu item toggles
 * editMode: a second tap checks dataHasChanged and, if anything differs, uploads the media info
 * and text, optionally adding the new hire and finishing afterwards. New media comes from the
 * cropper for images or from a camera and gallery chooser for videos; onActivityResult sets
 * imageHasChanged or videoHasChanged together with apkURI, and the save step reads them and then
 * resets some of them. The player is created by initVideo, paused in onPause and released in
 * onDestroy.
 */
package com.taltaza.io.views.activities

import android.Manifest
import android.animation.Animator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.TextureView
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.lifecycle.ViewModelProvider

import com.taltaza.io.R
import com.taltaza.io.adapter.ManagerTagPresenter
import com.taltaza.io.extensions.fixScrolling
import com.taltaza.io.extensions.getDpiTopx
import com.taltaza.io.extensions.hideKeyboard
import com.taltaza.io.extensions.invisible
import com.taltaza.io.extensions.observe
import com.taltaza.io.extensions.onClick
import com.taltaza.io.extensions.openMediaCropper
import com.taltaza.io.extensions.openMediaCropperWithUri
import com.taltaza.io.extensions.visible
import com.taltaza.io.getGraph
import com.taltaza.io.helpers.MediaHelper
import com.taltaza.io.helpers.extractImageInfo
import com.taltaza.io.helpers.extractVideoInfo
import com.taltaza.io.helpers.isExplicitCameraPermissionRequired
import com.taltaza.io.helpers.isReadExternalStoragePermissionGranted
import com.taltaza.io.helpers.isWriteExternalStoragePermissionGranted
import com.taltaza.io.helpers.requestPermissionForCamera
import com.taltaza.io.helpers.requestPermissionForReadWriteExternalStorage
import com.taltaza.io.helpers.showInfoDialog
import com.taltaza.io.models.NewHire
import com.taltaza.io.models.getPrimaryContrastColor
import com.taltaza.io.util.FileUtils
import com.taltaza.io.util.animate
import com.taltaza.io.util.getApplicationName
import com.taltaza.io.util.parseColor
import com.taltaza.io.viewmodel.ManagerViewModel
import com.taltaza.io.viewmodel.ViewModelFactory
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.canhub.cropper.CropImage
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.MediaMetadata
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.decoder.DecoderCounters
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.source.LoadEventInfo
import com.google.android.exoplayer2.source.MediaLoadData
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MergingMediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.SingleSampleMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy
import com.google.android.exoplayer2.util.MimeTypes
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoSize
import com.otaliastudios.autocomplete.AutocompleteCallback
import com.otaliastudios.autocomplete.Autocomplete
import com.otaliastudios.autocomplete.CharPolicy

import java.io.IOException

import kotlinx.android.synthetic.main.activity_my_introduction.*

class MyIntroductionActivity : BaseActivity(),
                Player.EventListener, AnalyticsListener  {
    // Created on first use, which is the getMyIntroduction call in onCreate. ViewModelProvider
    // scopes it to this activity, so the same ManagerViewModel instance and its observed values
    // survive configuration changes.
    internal val viewModel by lazy {
        ViewModelProvider(this, ViewModelFactory.getInstance(this)).get(ManagerViewModel::class.java)
    }

    // Together with imageHasChanged, this decides whether the observer reloads the image. It is
    // true only until the first emission that carries an imageUrl, so later refreshes do not
    // reload an unchanged picture.
    private var firstTimeImageIsLoaded: Boolean = true
    // Gates player setup in the observer to the first emission that has a videoUrl.
    // prepareVideoPlayer also reads it to start muted, because it is still true while that first
    // prepare runs.
    private var firstTimeVideoIsLoading = true

    // Set when the cropper returns an image and read by dataHasChanged and onSaveIntroduction. The
    // upload does not clear it; the observer clears it when the refreshed introduction arrives,
    // and that also forces a Glide reload of the new imageUrl.
    private var imageHasChanged: Boolean = false
    // Set when a picked video passes the size check. The save path clears it only after
    // uploadMyIntroduction has read it to decide on the uploading toast.
    private var videoHasChanged: Boolean = false
    // Set by each prepareVideoPlayer call and cleared on the first STATE_READY. This makes the
    // fade-in and the button reveal in onPlayerStateChanged run once per prepare and not on every
    // later ready state.
    private var videoIsPreparing = false
    // True while the edit fields are shown. onSaveIntroduction flips it on every call, and
    // onCreateOptionsMenu reads it to choose the starting icon.
    private var editMode = false

    // Comes from the ARG_FROM_NEW_HIRE_LIST extra and is only read in onCreate, to show the
    // go-back and save-and-send buttons when the screen opens in edit mode.
    private var shouldShowSendButton: Boolean = false
    // Parcelable from the launching intent. Its id is what addNewHire receives when a save is
    // sent; a null hire or a null id skips addNewHire, so the activity stays open.
    private var newHire: NewHire? = null

    // Assigned before the chooser or cropper is launched from the options dialog or after a
    // storage permission grant. onActivityResult passes it to getCaptureMediaResultUri, so reading
    // it before any assignment throws UninitializedPropertyAccessException.
    private lateinit var requestedMimeType: String
    // File path of the last cropped image, taken from the cropper result and passed to
    // extractImageInfo when an image change is saved.
    private var uriImagePath: String? = ""

    private var player: SimpleExoPlayer? = null
    // Remembered by prepareVideoPlayer so openVideoFullScreen can hand the same source to the
    // full-screen activity.
    private var currentVideoUrl: String? = null
    private var trackSelector: DefaultTrackSelector? = null
    private var mainHandler: Handler? = null

    // Bound in onCreateOptionsMenu to the second menu item. onSaveIntroduction swaps its icon
    // between the edit and check drawables, so it must not run before the menu has been created.
    private lateinit var iconItem: MenuItem

    // Content URI of the newly chosen media, either a cropped image or a picked video. Uri.EMPTY
    // means nothing is pending. It is reset to EMPTY after each upload, and a cropper result
    // without a URI keeps the previous value.
    private var apkURI: Uri = Uri.EMPTY

    // Target height in dp for the reveal animator in onPlayerStateChanged. It is converted to
    // pixels with getDpiTopx before use.
    private var videoHeightDP: Int = 200

    companion object {

        /**
         * Mime-type family names stored in requestedMimeType and passed to MediaHelper when
         * building camera and gallery intents.
         */
        const val STRING_IMAGE = "image"
        const val STRING_VIDEO = "video"

        const val READ_EXTERNAL_STORAGE_PERMISSION_NAME = Manifest.permission.READ_EXTERNAL_STORAGE
        const val WRITE_EXTERNAL_STORAGE_PERMISSION_NAME = Manifest.permission.READ_EXTERNAL_STORAGE
        const val CAMERA_PERMISSION_NAME = Manifest.permission.CAMERA

        /**
         * Intent extra keys read in onCreate; a missing extra is treated as false or null.
         */
        const val ARG_NEW_HIRE = "new_hire"
        const val ARG_FROM_NEW_HIRE_LIST = "from_new_hire_list"
        const val ARG_SHOULD_OPEN_EDIT = "should_open_edit"

        /**
         * Request code for the chooser started by pickImageOrVideo. onActivityResult handles a
         * result only when it carries this code and RESULT_OK.
         */
        const val MEDIA_SELECT_CODE = 333
        /**
         * onRequestPermissionsResult dispatches on this value and on
         * READ_WRITE_STORAGE_PERMISSION_REQUEST_CODE.
         */
        const val CAMERA_PERMISSION_REQUEST_CODE = 777

        const val READ_WRITE_STORAGE_PERMISSION_REQUEST_CODE = 555

        /**
         * Upper bound compared with FileUtils.getFileSizeInMB in onActivityResult. The check uses
         * >=, so a file of exactly 35 MB is rejected along with anything larger.
         */
        const val MAXIMUM_VIDEO_SIZE_IN_MB_ALLOWED = 35
    }

    // Sets up the toolbar, picks the media button by toolkit version, reads the intent extras,
    // optionally enters edit mode, wires tag autocomplete, then starts the fetch and registers the
    // observers that fill the screen.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_introduction)
        title = getString(R.string.my_introduction_title)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Check Toolkit version then show/hide respective button
        if (userPrefs.organization?.managerToolkitVersion == 1) {
            // Version 1 gets the options dialog, which can pick either a photo or a video. Any
            // other version, including a null organization, gets only the camera button, which
            // opens the cropper and so accepts only images.
            mediaButtonLayout?.visibility = View.VISIBLE
            cameraButtonLayout?.visibility = View.GONE
        }else {
            mediaButtonLayout?.visibility = View.GONE
            cameraButtonLayout?.visibility = View.VISIBLE
        }

        // Both a null extras bundle and an absent key give false: the first through the elvis
        // fallback, the second through Bundle.getBoolean's default.
        val openEditValue = intent.extras?.getBoolean(ARG_SHOULD_OPEN_EDIT) ?: false
        shouldShowSendButton = intent.extras?.getBoolean(ARG_FROM_NEW_HIRE_LIST) ?: false
        newHire = intent.extras?.getParcelable(ARG_NEW_HIRE)

        // Entering edit mode here happens before the options menu exists. onCreateOptionsMenu then
        // reads editMode and shows the check icon straight away.
        if (openEditValue) {
            editMode = true
            showEditFields()
            if (shouldShowSendButton) {
                buttonsLayout?.visible()
                btnGoBack?.setOnClickListener { onBackPressed() }
                // Because editMode is already true here, onSaveIntroduction(true) runs the save
                // branch. It then adds the new hire, whether the text changed or not.
                btnSaveAndSend?.setOnClickListener { onSaveIntroduction(true) }
            }
        }

        setupTags()

        // set titleText Style
        userPrefs.course?.theme?.titleFontStyling?.color?.parseColor(this)?.let { colorInt ->
            myIntroductionTitle?.setTextColor(colorInt)
        }

        viewModel.getMyIntroduction()

        // Null emissions are ignored. Each non-null one overwrites both the read-only views and
        // the edit fields, so a refresh during editing replaces what was typed.
        observe(viewModel.myIntroduction, this) {
            it?.let {
                myIntroductionTitle?.text = it.title ?: ""
                myIntroductionTitleEdit?.setText(it.title ?: "")

                val description: String = it.description ?: ""
                // Removes every inline style block before the description is shown.
                // DOT_MATCHES_ALL lets the match span line breaks, and the lazy .*? stops at the
                // first closing tag. For example, "<style>a{}</style>Hi<style>b</style>" becomes
                // "Hi", not an empty string.
                val descriptionRegex = "<style.*?</style>".toRegex(setOf(
                        RegexOption.MULTILINE, RegexOption.DOT_MATCHES_ALL))

                val newDescriptionString = description.replace(descriptionRegex, "")
                myIntroductionContent?.text = newDescriptionString
                // The edit field is filled from the cleaned TextView text, so dataHasChanged
                // starts with equal strings and reports no change until the user types.
                myIntroductionContentEdit?.setText(myIntroductionContent.text)

                // Inside run, this is the imageUrl string that Glide loads, while the Glide.with
                // call names the activity explicitly.
                it.imageUrl?.run {
                    if (imageHasChanged || firstTimeImageIsLoaded) {
                        imageHasChanged = false
                        firstTimeImageIsLoaded = false

                        Glide.with(this@MyIntroductionActivity).load(this)
                                .apply(RequestOptions()
                                        .placeholder(R.drawable.placeholder_image)
                                        .error(R.drawable.placeholder_image))
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .into(myIntroductionPicture)
                    }
                }

                // Only the first emission with a video builds and prepares the player. Later
                // refreshes, such as the one after a save, leave the current player and source
                // untouched.
                if (it.videoUrl != null) {
                    if (firstTimeVideoIsLoading) {
                        videoHasChanged = false
                        // The picture is hidden and the loader is shown until onPlayerStateChanged
                        // sees STATE_READY and hides it.
                        myIntroductionPicture.visibility = View.GONE
                        loaderWelcomeVideo?.visibility = View.VISIBLE
                        initVideo()
                        prepareVideoPlayer(it.videoUrl)
                        firstTimeVideoIsLoading = false
                    }
                } else {
                    // Without a video URL the whole video area is hidden; the image, if any, stays
                    // as loaded above.
                    videoLayout?.visibility = View.GONE
                }
            }
        }

        // Null values leave the progress bar as it is. true shows it and false hides it.
        observe(viewModel.loadingMyIntroduction, this) {
            it?.let {
                loadingProgress?.visibility = if (it) View.VISIBLE else View.GONE
            }
        }
        getGraph(this).analyticsService.logScreen(this, "my_introduction_screen")
        // The camera button skips the options dialog and opens the cropper directly. The CropImage
        // branch of onActivityResult handles the cropped result.
        cameraButton?.setOnClickListener { openMediaCropper(this) }
        mediaButton?.onClick { showOptionsDialog() }
    }

    // Points the existing player at videoUrl, binds it to fragmentVideo and starts playback.
    // initVideo must have run first; otherwise this shows a toast and returns before anything is
    // prepared.
    private fun prepareVideoPlayer(videoUrl: String) {
        currentVideoUrl = videoUrl
        videoIsPreparing = true

        val uri = Uri.parse(videoUrl)

        // The local val shadows the field so the rest of the method works on a non-null player.
        val player = player ?: run {
            val message = getString(R.string.no_player_available)
            Toast.makeText(this@MyIntroductionActivity, message, Toast.LENGTH_LONG).show()
            return
        }

        player.run {
            buttonWelcomeFullScreenVideo?.setOnClickListener { openVideoFullScreen() }
            fragmentVideo?.requestFocus()

            // The on-video controls hide 2.5 seconds after the last interaction.
            fragmentVideo?.controllerShowTimeoutMs = 2500
            val bandwidthMeterA = DefaultBandwidthMeter()
            // The user agent is built from the application name. If baseContext is null the method
            // returns here, leaving videoIsPreparing true and the loader visible.
            val dataSourceFactory = baseContext?.let {
                DefaultDataSourceFactory(this@MyIntroductionActivity, Util.getUserAgent(this@MyIntroductionActivity, it.getApplicationName()), bandwidthMeterA)
            } ?: return
            val confirmedExtension = MediaItem.Builder().setUri(uri).build()
            // dataSourceFactory cannot be null past the elvis return, so this let always runs and
            // produces a progressive source for the single URI.
            val videoSource = dataSourceFactory?.let {
                ProgressiveMediaSource.Factory(it).createMediaSource(confirmedExtension)
            }

            val subTitleUrl = "" // add subTitles Url (.vtt)
            // addSubtitleSourceIfExists hands back the plain video source unless it is given a
            // non-empty subtitle URL, so setMediaSource always receives a source here.
            val sourceWithSubTitles = videoSource?.let { addSubtitleSourceIfExists(this, dataSourceFactory, it, subTitleUrl) }

            sourceWithSubTitles?.let { mediaSource -> setMediaSource(mediaSource) }

            prepare()
            addListener(this@MyIntroductionActivity)
            addAnalyticsListener(this@MyIntroductionActivity)
            // Any previous surface is detached before rendering into the PlayerView's surface. The
            // cast needs that surface to be a TextureView; any other type, or null, throws.
            clearVideoSurface()
            setVideoTextureView(fragmentVideo?.videoSurfaceView as TextureView)
            // Seeks one millisecond past the current position; on a freshly built player this is
            // position 0, so the target is 1 ms.
            seekTo(currentPosition  + 1)
            repeatMode = Player.REPEAT_MODE_OFF
            // The first load starts muted. Later prepares keep whatever volume the player already
            // has, for example the 0.8 set by toggleVolume.
            volume = when (firstTimeVideoIsLoading) {
                true -> 0F
                else -> volume
            }
            fragmentVideo?.player = this
            playWhenReady = true
            // The icon is synced after the volume assignment above, so it reflects the muted or
            // unmuted start.
            setVolumeIcons()
            buttonVolumeWelcomeVideo?.onClick { toggleVolume() }
        }
    }

    // Returns videoSource unchanged when subUrl is null or empty. Otherwise it merges the video
    // with a single-sample WebVTT subtitle source labelled "en", so both play as one source.
    private fun addSubtitleSourceIfExists(player: SimpleExoPlayer, dataSourceFactory: DefaultDataSourceFactory,
                                           videoSource: MediaSource, subUrl: String?): MediaSource? {
        var mediaSubtitle: MediaSource? = videoSource
        if (subUrl != null && subUrl.isNotEmpty()) {
            val subTitle = Uri.parse(subUrl)

            val subtitleMediaItem = MediaItem.Subtitle(subTitle, MimeTypes.TEXT_VTT, "en", Format.NO_VALUE)

            // The subtitle source uses the default load error policy and an unset duration.
            val subtitleMediaSource = SingleSampleMediaSource.Factory(dataSourceFactory)
                   .setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy())
                   .createMediaSource(subtitleMediaItem, C.TIME_UNSET)

            try {
                mediaSubtitle = MergingMediaSource(videoSource, subtitleMediaSource)
        } catch (e: ExoPlaybackException) {}
      }
    return mediaSubtitle
   }

    // Starts the full-screen player with the current URL, position, play state and volume so it
    // can continue from the same point. No branch of onActivityResult matches
    // ARG_FULL_SCREEN_VIDEO, so returning from it leaves the inline player as it was.
    private fun openVideoFullScreen() {
        val screen = FullScreenVideoActivity()
        val intent = Intent(this@MyIntroductionActivity, screen::class.java)
        intent.putExtra(FullScreenVideoActivity.ARG_VIDEO_URI, currentVideoUrl)
        intent.putExtra(FullScreenVideoActivity.ARG_MILLI_SECONDS_PLAYING, player?.currentPosition)
        intent.putExtra(FullScreenVideoActivity.ARG_IS_VIDEO_PLAYER_PLAYING, player?.playWhenReady)
        intent.putExtra(FullScreenVideoActivity.ARG_VIDEO_VOLUME, player?.volume)
        startActivityForResult(intent, FullScreenVideoActivity.ARG_FULL_SCREEN_VIDEO)
    }

    // Only pauses. The player, its source and its position are kept, unlike releasePlayer.
    private fun videoGoToBackground() {
        player?.playWhenReady = false
    }

    // Any positive volume mutes to 0; zero, or no player, sets 0.80. For example, 0.5 becomes 0
    // and 0 becomes 0.8.
    private fun toggleVolume() {
        player?.volume = when ((player?.volume ?: 0F) > 0F) {
            true -> 0F
            else -> 0.80F
        }
        setVolumeIcons()
    }

    // With no player the comparison is null == 0F, which is false, so the volume-up icon is
    // chosen.
    private fun setVolumeIcons() {
        val iconRes = when (player?.volume == 0F) {
            true -> R.drawable.ic_volume_off
            else -> R.drawable.ic_volume_up
        }
        buttonVolumeWelcomeVideo ?: return
        buttonVolumeWelcomeVideo?.setImageResource(iconRes)
    }

    // Builds a new SimpleExoPlayer with adaptive track selection each time it is called. Callers
    // guard it: the observer only on first load, and onActivityResult only when player is null.
    private fun initVideo() {
        mainHandler = Handler()

        val tsFactory = AdaptiveTrackSelection.Factory()
        val trackSelector = DefaultTrackSelector(tsFactory)

        player = SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).build()
    }

    // Nulling the references after release makes repeated calls do nothing and lets initVideo
    // build a fresh player later.
    private fun releasePlayer() {
        if (player != null) {
            player?.release()
            player = null
            trackSelector = null
        }
    }

    // Relies on the order of menu_my_introduction: the item at index 1 becomes iconItem and gets
    // the edit or check icon, and index 0 is only tinted. A menu with fewer than two items would
    // throw here.
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.menu_my_introduction, menu)

        iconItem = menu.getItem(1)
        if (editMode) {
            iconItem.setIcon(getDrawable(R.drawable.ic_check))
        }

        setColorIcon(iconItem.icon)

        val profileIcon = menu.getItem(0).icon
        setColorIcon(profileIcon)
        return true
    }

     // Tints with the course theme's primary contrast color, with R.color.primary passed as its
     // fallback, or white when there is no course or theme. SRC_IN paints that color over the
     // icon's shape and keeps its alpha.
     private fun setColorIcon(icon: Drawable) {
        val colorTint: Int = course?.theme?.getPrimaryContrastColor(this, R.color.primary) ?: Color.WHITE

        icon.setColorFilter(colorTint, PorterDuff.Mode.SRC_IN)
    }

    // Unhandled items return false so the framework can keep dispatching them.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when {
            // This item is the edit and save toggle, so each tap alternates between showing the
            // edit fields and saving them.
            item.itemId == R.id.menu_item_profile -> {
                onSaveIntroduction()
                return true
            }
            item.itemId == R.id.menu_item_info -> {
                showInfoDialog(this)
                return true
            }
            item.itemId == android.R.id.home -> {
                // app icon in action bar clicked; go home
                finish()
                return true
            }
        }

        return false
    }

    // In edit mode it leaves edit mode, hides the keyboard and saves only if dataHasChanged
    // reports a difference. Outside edit mode it just enters edit mode. send adds the new hire
    // afterwards and finishes the activity.
    private fun onSaveIntroduction(send: Boolean = false) {
        when (editMode) {
            true -> {
                iconItem.setIcon(getDrawable(R.drawable.ic_edit_white))
                editMode = false
                hideEditFields()
                this@MyIntroductionActivity.hideKeyboard()

                when (dataHasChanged()) {
                    true -> {
                        // imageHasChanged wins when both flags are set. When only text changed,
                        // extractVideoInfo is still called, with videoHasChanged false, and its
                        // pair goes into the upload.
                        val mediaInfo =  when (imageHasChanged) {
                            true -> extractImageInfo(this@MyIntroductionActivity, imageHasChanged, apkURI, uriImagePath)
                            else -> extractVideoInfo(this, videoHasChanged, apkURI)
                        }
                        uploadMyIntroduction(mediaInfo, send)
                        // These resets follow uploadMyIntroduction because it reads
                        // videoHasChanged to decide on the uploading toast. apkURI has already
                        // been consumed by the extract call.
                        apkURI = Uri.EMPTY
                        videoHasChanged = false
                        getGraph(this@MyIntroductionActivity).analyticsService.logAnalyticsEvent(
                                this@MyIntroductionActivity, "edited_my_introduction")
                    }
                    else -> {
                        // With nothing changed and no send, leaving edit mode is the only effect.
                        // With send, the hire is added directly and the loading flags are cleared
                        // in the callback before finishing.
                        if (send) {
                            newHire?.id?.let {
                                viewModel.loadingMyIntroduction.value = true
                                viewModel.addNewHire(it) {
                                    viewModel.loadingMyIntroduction.value = false
                                    viewModel.doneFlag.value = true
                                    viewModel.loading.value = false
                                    viewModel.updateFlag.value = true
                                    finish()
                                }
                            }
                        }
                    }
                }
            }

            false -> {
                editMode = true
                iconItem.setIcon(getDrawable(R.drawable.ic_check))
                showEditFields()
            }
        }

        // The new icon drawable from setIcon is untinted, so the tint is applied again after every
        // toggle.
        setColorIcon(iconItem.icon)
    }

    // Reveals the edit fields and spring-animates both media button layouts back in. The animate
    // calls mirror those in hideEditFields, passing 0 where hide passes the off-screen offset and
    // the -90 rotation.
    private fun showEditFields() {
        // edit buttons
        animate(this, cameraButtonLayout, 0f, 0.75f, 200f, SpringAnimation.TRANSLATION_X).start() // Swipe In
        animate(this, cameraButtonLayout, 0f, 1f, 200f, SpringAnimation.ROTATION).start()

        animate(this, mediaButtonLayout, 0f, 0.75f, 200f, SpringAnimation.TRANSLATION_X).start() // Swipe In
        animate(this, mediaButtonLayout, 0f, 1f, 200f, SpringAnimation.ROTATION).start()

        myIntroductionTitle?.invisible()
        myIntroductionContent?.invisible()

        editTitleLayout?.visible()
        editContentLayout?.visible()

        // The note is shown at half opacity as a hint next to the edit fields.
        editMyIntroductionNote?.visible(false, 0.5F)
    }

    // Slides the camera layout 80 (converted by getDpiTopx) to the left and the media layout 80 to
    // the right while rotating both by -90, then swaps the edit fields back to the read-only
    // views.
    private fun hideEditFields() {
        // edit buttons
        animate(this, cameraButtonLayout, -80.getDpiTopx().toFloat(), 1f, 200f, SpringAnimation.TRANSLATION_X).start() // Swipe Out
        animate(this, cameraButtonLayout, -90f, 1f, 200f, SpringAnimation.ROTATION).start()

        animate(this, mediaButtonLayout, 80.getDpiTopx().toFloat(), 1f, 200f, SpringAnimation.TRANSLATION_X).start() // Swipe Out
        animate(this, mediaButtonLayout, -90f, 1f, 200f, SpringAnimation.ROTATION).start()

        editTitleLayout?.invisible()
        editContentLayout?.invisible()

        editMyIntroductionNote?.invisible()

        myIntroductionTitle?.visible()
        myIntroductionContent?.visible()
    }

    //**** Show Options Dialog ****//
    private fun showOptionsDialog() {
        // Builds a dialog from dialog_introduction_media_options with photo, video and cancel
        // buttons, styled to sit at the bottom of the screen at full width.
        val builder = AlertDialog.Builder(this)

        val viewInflated = LayoutInflater.from(this).inflate(R.layout.dialog_introduction_media_options, null)

        builder.setView(viewInflated)

        val imageButton = viewInflated?.findViewById<Button>(R.id.photoBtn)
        val videoButton = viewInflated?.findViewById<Button>(R.id.videoBtn)
        val cancelButton = viewInflated?.findViewById<Button>(com.taltaza.io.roland.R.id.cancelBtn)

        val dialog = builder.create()

        videoButton?.setOnClickListener {
            // Video needs both storage checks to pass. Otherwise the permission request is made
            // and the toast appears at once; a grant returns through onRequestPermissionsResult,
            // which reopens the video chooser.
            if (isReadExternalStoragePermissionGranted(this@MyIntroductionActivity)
                        && isWriteExternalStoragePermissionGranted(this@MyIntroductionActivity)) {
                requestedMimeType = STRING_VIDEO
                pickImageOrVideo(requestedMimeType)
            } else {
                requestPermissionForReadWriteExternalStorage(this@MyIntroductionActivity)
                Toast.makeText(this@MyIntroductionActivity, getString(R.string.permission_not_granted),
                        Toast.LENGTH_SHORT).show()
            }
           // The dialog closes in both cases, so a later grant opens the chooser without it.
           dialog.dismiss()
        }

        // The photo path goes straight to the cropper with no permission check here.
        imageButton?.setOnClickListener {
            requestedMimeType = STRING_IMAGE
            openMediaCropper(this)
            dialog.dismiss()
        }

        cancelButton?.setOnClickListener { dialog.dismiss() }

        val window = dialog.window
        val wlp = window?.attributes

        // The attributes are edited on a copy and written back before show. The transparent
        // background lets the inflated layout's own shape show instead of the default dialog
        // frame.
        wlp?.gravity = Gravity.BOTTOM
        wlp?.windowAnimations = R.style.DialogAnimation
        wlp?.width = FrameLayout.LayoutParams.MATCH_PARENT

        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.window?.attributes = wlp
        dialog.show()
    }

    // Builds a chooser from the camera and gallery intents for the requested mime type,
    // or asks for the camera permission first when it is required

    private fun pickImageOrVideo(mimeType: String) {
        // Collects the camera capture intents first, then the gallery intents, into one list for
        // the chooser.
        val cameraIntents = ArrayList<Intent?>()
        // When the camera permission must be asked for explicitly, it only requests it and
        // returns, so no chooser appears on this call.
        if (isExplicitCameraPermissionRequired(this)) {
            requestPermissionForCamera(this)
            return
        }
        val captureIntents = MediaHelper.getCameraIntents(this, packageManager, mimeType)
        cameraIntents.addAll(captureIntents)

        // ACTION_GET_CONTENT is preferred. ACTION_PICK is queried only when no GET_CONTENT target
        // matches the mime type.
        var galleryIntents = MediaHelper.getGalleryIntents(packageManager, Intent.ACTION_GET_CONTENT, mimeType)

        if (galleryIntents.size == 0) {
            galleryIntents = MediaHelper.getGalleryIntents(packageManager, Intent.ACTION_PICK, mimeType)
        }
        cameraIntents.addAll(galleryIntents)

        var chooserIntent: Intent?

        if (cameraIntents.isEmpty()) {
            // The last collected intent becomes the chooser's main target and is removed, so it is
            // not offered twice in EXTRA_INITIAL_INTENTS. For example, with two camera intents and
            // one gallery intent, the gallery one is the target and both camera intents are
            // extras. An empty list yields a bare Intent as the target.
            chooserIntent = Intent()
        } else {
            chooserIntent = cameraIntents[cameraIntents.size - 1]
            cameraIntents.removeAt(cameraIntents.size - 1)
        }

        // create a chooser activity
        chooserIntent = Intent.createChooser(chooserIntent, "Choose")

        // offer the remaining camera and gallery intents in the chooser
        chooserIntent!!.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toTypedArray())
        startActivityForResult(chooserIntent, MEDIA_SELECT_CODE)
    }

    // Shows progress, then sends the media pair (first and second, in that order) plus the current
    // edit-field text to saveMyIntroduction. The callback handles success, the optional send and
    // errors.
    private fun uploadMyIntroduction(mediaInfo: Pair<String?, String?>, send: Boolean = false) {
        if (videoHasChanged) {
            Toast.makeText(this@MyIntroductionActivity, getString(R.string.uploading),
                    Toast.LENGTH_LONG).show()
        }
        loadingProgress?.visibility = View.VISIBLE
        viewModel.loadingMyIntroduction.value = true

        viewModel.saveMyIntroduction(mediaInfo.first, mediaInfo.second, myIntroductionTitleEdit?.text.toString(),
                myIntroductionContentEdit?.text.toString()) {
                    // A non-null data payload counts as success. With send, the new hire is added
                    // and the activity finishes; without it, the introduction is fetched again so
                    // the observer refreshes the screen, and a changed image is reloaded because
                    // imageHasChanged is still true.
                    if (it.data != null) {
                        Toast.makeText(this@MyIntroductionActivity, getString(R.string.edited_message),
                                Toast.LENGTH_LONG).show()
                        if (send) {
                            newHire?.id?.let { id ->
                                viewModel.addNewHire(id) {
                                    viewModel.doneFlag.value = true
                                    viewModel.loading.value = false
                                    viewModel.updateFlag.value = true
                                    finish()
                                }
                            }
                        } else {
                            viewModel.getMyIntroduction()
                        }
                    } else {
                        // On failure the error's cause is appended to the generic error string and
                        // shown briefly.
                        val errorMessage = getString(R.string.error) + it.error?.cause.toString()
                        Toast.makeText(this@MyIntroductionActivity, errorMessage, Toast.LENGTH_SHORT).show()
                    }

                    // Runs for both outcomes, right after the branch above has run.
                    viewModel.loadingMyIntroduction.value = false
                }
    }

    // Compares the read-only TextViews, which hold the last loaded text, with the edit fields; any
    // media flag also counts as a change. The comparison is exact, so "Hello" against "Hello "
    // counts as changed. A null TextView text counts as changed.
    private fun dataHasChanged(): Boolean {
        val titleTextView = myIntroductionTitle.text
        val titleEditTextView = myIntroductionTitleEdit?.text
        val titleChanged = when (titleTextView != null) {
            true -> titleTextView.toString() != titleEditTextView?.toString()
            else -> true
        }
        val descriptionTextView = myIntroductionContent?.text
        val descriptionEditTextView = myIntroductionContentEdit?.text
        val descriptionChanged = when (descriptionTextView != null) {
            true -> descriptionTextView.toString() != descriptionEditTextView?.toString()
            else -> true
        }
       return  imageHasChanged || videoHasChanged || descriptionChanged || titleChanged
    }

    // Handles two results: chooser picks under MEDIA_SELECT_CODE with RESULT_OK, and cropper
    // results under CropImage's request code, where only RESULT_OK is acted on.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == MEDIA_SELECT_CODE && resultCode == Activity.RESULT_OK) {
            val captureImageUri = MediaHelper.getCaptureMediaResultUri(this, data, requestedMimeType)

            if (captureImageUri != null) {
                val prefix = captureImageUri.toString()
                if (prefix.contains("image")) {
                    // Images picked through the chooser still pass through the cropper, and their
                    // final handling happens in the CropImage branch below.
                    openMediaCropperWithUri(this, captureImageUri)

                } else if (prefix.contains("video")) {
                    // A URI that cannot be resolved to a file ends handling silently.
                    val filePath = FileUtils.getFile(this, captureImageUri) ?: return

                    val fileSize = FileUtils.getFileSizeInMB(filePath)
                    val maximumVideoSize = MAXIMUM_VIDEO_SIZE_IN_MB_ALLOWED

                    val fileSizeIsAboveTheMaximum = (fileSize >= maximumVideoSize)
                    when (!fileSizeIsAboveTheMaximum) {
                        true -> {
                            myIntroductionPicture?.visibility = View.GONE
                            videoLayout?.visibility = View.VISIBLE

                            // The picked video becomes the pending upload and replaces the picture
                            // in the layout. The player is built only if none exists, then
                            // re-prepared with the local URI.
                            apkURI = captureImageUri
                            videoHasChanged = true
                            if (player == null) {
                                initVideo()
                            }
                            val uri = captureImageUri.toString()
                            prepareVideoPlayer(uri)
                            // If no remote video was loaded before, the flag is still true during
                            // the prepare above, so the picked video also starts muted.
                            firstTimeVideoIsLoading = false
                        }
                        else -> {
                            // An oversized file changes no state, so any earlier pending media is
                            // kept.
                            Toast.makeText(this, getString(R.string.message_file_size),
                                    Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // The cropped image replaces the video in the layout and becomes the pending upload.
            // videoHasChanged is left as it was, but imageHasChanged takes priority when saving.
            val result = CropImage.getActivityResult(data)

            if (resultCode == RESULT_OK) {
                myIntroductionPicture?.visibility = View.VISIBLE
                videoLayout?.visibility = View.GONE
                imageHasChanged = true

                apkURI = result?.uriContent ?: apkURI
                // The file path is stored alongside apkURI because extractImageInfo takes both.
                uriImagePath = result?.getUriFilePath(this)

                Glide.with(this@MyIntroductionActivity).load(apkURI)
                        .apply(RequestOptions()
                                .placeholder(R.drawable.placeholder_image)
                                .error(R.drawable.placeholder_image))
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(myIntroductionPicture)
            }
        }
    }

    // Only the first grant result is checked. A storage grant reopens the video chooser, which
    // repeats the tap on the dialog's video button.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            READ_WRITE_STORAGE_PERMISSION_REQUEST_CODE -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestedMimeType = STRING_VIDEO
                    pickImageOrVideo(requestedMimeType)
                }
            }
            CAMERA_PERMISSION_REQUEST_CODE -> {
                if (grantResults.isNotEmpty()) {
                    val cameraPermissionGranted = grantResults[0]
                }
            }
        }
    }

    // On the first STATE_READY after a prepare, hides the loader, fades the video view in and
    // reveals the full-screen and volume buttons. On every call it keeps the screen awake only
    // while playback is wanted and the player is buffering or ready.
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        if (videoIsPreparing && playbackState == Player.STATE_READY) {
            videoIsPreparing = false
            loaderWelcomeVideo?.visibility = View.GONE

            fragmentVideo?.let { videoView ->
                // fadeIn the VideoView after the video is ready to be played
                animate(this, videoView, 1F, 0.75F, 50f, SpringAnimation.ALPHA).start()

                // The animator has no update listener, so its values are unused and it acts only
                // as a timer. It runs for ValueAnimator's default duration, and its end shows the
                // two buttons.
                val anim = ValueAnimator.ofInt(0, videoHeightDP.getDpiTopx())
                anim.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationEnd(animation: Animator) {
                        buttonWelcomeFullScreenVideo?.visible()
                        buttonVolumeWelcomeVideo?.visible()
                    }
                    override fun onAnimationRepeat(animation: Animator?) {}
                    override fun onAnimationStart(animation: Animator) {}
                    override fun onAnimationCancel(animation: Animator?) {}
                })

                anim.start()
            }
        }

        // For example, STATE_BUFFERING with playWhenReady true keeps the screen on, while a paused
        // player, STATE_IDLE or STATE_ENDED lets it turn off.
        if (playbackState != Player.STATE_IDLE && playbackState != Player.STATE_ENDED && playWhenReady) {
            fragmentVideo?.keepScreenOn = true
        } else {
            fragmentVideo?.keepScreenOn = false
        }
    }

    // Attaches the same '*'-triggered tag popup to both the description and the title edit fields.
    // Items come from ManagerTagPresenter on a white background with elevation 6, and one shared
    // callback handles item clicks.
    private fun setupTags() {
        val tokenListener = object : AutocompleteCallback<ManagerTag> {
            override fun onPopupItemClicked(editable: Editable, item: ManagerTag): Boolean {
                // No active query range means there is nothing to replace, and returning false
                // leaves the text untouched.
                val tokens = CharPolicy.getQueryRange(editable) ?: return false

                // Subtract 1 from the start so the '*' character is replaced as well
                editable.replace(tokens[0] - 1, tokens[1], item.tag)
                // Worked example: in "Hi *na", the query range is 4 to 6, so characters 3 to 6 are
                // replaced and the text becomes "Hi " followed by the tag.
                return true
            }

            override fun onPopupVisibilityChanged(shown: Boolean) {}
        }

        val backgroundDrawable = ColorDrawable(Color.WHITE)

        val builder = Autocomplete.on<ManagerTag>(myIntroductionContentEdit)
        val builder2 = Autocomplete.on<ManagerTag>(myIntroductionTitleEdit)

        builder.with(6.0f).with(CharPolicy('*'))
                .with(ManagerTagPresenter(this)).with(backgroundDrawable)
                .with(tokenListener).build()

        builder2.with(6.0f).with(CharPolicy('*'))
                .with(ManagerTagPresenter(this)).with(backgroundDrawable)
                .with(tokenListener).build()

        // Applied to both edit fields after the popups are attached.
        myIntroductionContentEdit?.fixScrolling()
        myIntroductionTitleEdit?.fixScrolling()
    }

    // Player.EventListener

    override fun onAvailableCommandsChanged(availableCommands: Player.Commands) {
        // This and every other Player.EventListener override from here to onTracksChanged only
        // calls the interface default. The two-argument onPlayerStateChanged is the only
        // Player.EventListener callback with behaviour of its own.
        super<Player.EventListener>.onAvailableCommandsChanged(availableCommands)
    }

    override fun onEvents(player: Player, events: Player.Events) {
        super<Player.EventListener>.onEvents(player, events)
    }

    override fun onIsLoadingChanged(isLoading: Boolean) {
        super<Player.EventListener>.onIsLoadingChanged(isLoading)
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        super<Player.EventListener>.onIsPlayingChanged(isPlaying)
    }

    override fun onLoadingChanged(isLoading: Boolean) {
        super<Player.EventListener>.onLoadingChanged(isLoading)
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        super<Player.EventListener>.onMediaItemTransition(mediaItem, reason)
    }

    override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
        super<Player.EventListener>.onMediaMetadataChanged(mediaMetadata)
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        super<Player.EventListener>.onPlayWhenReadyChanged(playWhenReady, reason)
    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
        super<Player.EventListener>.onPlaybackParametersChanged(playbackParameters)
    }

    override fun onPlaybackStateChanged(state: Int) {
        super<Player.EventListener>.onPlaybackStateChanged(state)
    }

    override fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int) {
        super<Player.EventListener>.onPlaybackSuppressionReasonChanged(playbackSuppressionReason)
    }

    override fun onPlayerError(error: ExoPlaybackException) {
        super<Player.EventListener>.onPlayerError(error)
    }

    override fun onPositionDiscontinuity(reason: Int) {
        super<Player.EventListener>.onPositionDiscontinuity(reason)
    }

    override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
        super<Player.EventListener>.onPositionDiscontinuity(oldPosition, newPosition, reason)
    }

    override fun onRepeatModeChanged(repeatMode: Int) {
        super<Player.EventListener>.onRepeatModeChanged(repeatMode)
    }

    override fun onSeekProcessed() {
        super<Player.EventListener>.onSeekProcessed()
    }

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
        super<Player.EventListener>.onShuffleModeEnabledChanged(shuffleModeEnabled)
    }

    override fun onStaticMetadataChanged(metadataList: MutableList<Metadata>) {
        super<Player.EventListener>.onStaticMetadataChanged(metadataList)
    }

    override fun onTimelineChanged(timeline: Timeline, reason: Int) {
        super<Player.EventListener>.onTimelineChanged(timeline, reason)
    }

    override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {
        super<Player.EventListener>.onTracksChanged(trackGroups, trackSelections)
    }

    // AnalyticsListener

    override fun onDrmKeysRestored(eventTime: AnalyticsListener.EventTime) {
        // Every AnalyticsListener override from here on forwards to the interface default, so
        // registering this activity through addAnalyticsListener adds no behaviour beyond the
        // defaults.
        super<AnalyticsListener>.onDrmKeysRestored(eventTime)
    }

    override fun onDecoderInitialized(eventTime: AnalyticsListener.EventTime, trackType: Int, decoderName: String, initializationDurationMs: Long) {
        super<AnalyticsListener>.onDecoderInitialized(eventTime, trackType, decoderName, initializationDurationMs)
    }

    override fun onDecoderDisabled(eventTime: AnalyticsListener.EventTime, trackType: Int, decoderCounters: DecoderCounters) {
        super<AnalyticsListener>.onDecoderDisabled(eventTime, trackType, decoderCounters)
    }

    override fun onPlayerStateChanged(eventTime: AnalyticsListener.EventTime, playWhenReady: Boolean, playbackState: Int) {
        // The EventTime variant of the state callback does nothing extra; loader hiding and
        // keep-screen-on logic live only in the two-argument onPlayerStateChanged.
        super<AnalyticsListener>.onPlayerStateChanged(eventTime, playWhenReady, playbackState)
    }

    override fun onPlayerError(eventTime: AnalyticsListener.EventTime, error: ExoPlaybackException) {
        // Playback errors reach both this and the Player.EventListener onPlayerError, and neither
        // of them updates the views.
        super<AnalyticsListener>.onPlayerError(eventTime, error)
    }

    override fun onTimelineChanged(eventTime: AnalyticsListener.EventTime, reason: Int) {
        super<AnalyticsListener>.onTimelineChanged(eventTime, reason)
    }

    override fun onPositionDiscontinuity(eventTime: AnalyticsListener.EventTime, reason: Int) {
        super<AnalyticsListener>.onPositionDiscontinuity(eventTime, reason)
    }

    override fun onPositionDiscontinuity(eventTime: AnalyticsListener.EventTime, oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
        super<AnalyticsListener>.onPositionDiscontinuity(eventTime, oldPosition, newPosition, reason)
    }

    override fun onSeekStarted(eventTime: AnalyticsListener.EventTime) {
        super<AnalyticsListener>.onSeekStarted(eventTime)
    }

    override fun onSeekProcessed(eventTime: AnalyticsListener.EventTime) {
        super<AnalyticsListener>.onSeekProcessed(eventTime)
    }

    override fun onPlaybackParametersChanged(eventTime: AnalyticsListener.EventTime, playbackParameters: PlaybackParameters) {
        super<AnalyticsListener>.onPlaybackParametersChanged(eventTime, playbackParameters)
    }

    override fun onRepeatModeChanged(eventTime: AnalyticsListener.EventTime, repeatMode: Int) {
        super<AnalyticsListener>.onRepeatModeChanged(eventTime, repeatMode)
    }

    override fun onShuffleModeChanged(eventTime: AnalyticsListener.EventTime, shuffleModeEnabled: Boolean) {
        super<AnalyticsListener>.onShuffleModeChanged(eventTime, shuffleModeEnabled)
    }

    override fun onLoadingChanged(eventTime: AnalyticsListener.EventTime, isLoading: Boolean) {
        super<AnalyticsListener>.onLoadingChanged(eventTime, isLoading)
    }

    override fun onPlaybackSuppressionReasonChanged(eventTime: AnalyticsListener.EventTime, playbackSuppressionReason: Int) {
        super<AnalyticsListener>.onPlaybackSuppressionReasonChanged(eventTime, playbackSuppressionReason)
    }

    override fun onIsPlayingChanged(eventTime: AnalyticsListener.EventTime, isPlaying: Boolean) {
        super<AnalyticsListener>.onIsPlayingChanged(eventTime, isPlaying)
    }

    override fun onMediaItemTransition(eventTime: AnalyticsListener.EventTime, mediaItem: MediaItem?, reason: Int) {
        super<AnalyticsListener>.onMediaItemTransition(eventTime, mediaItem, reason)
    }

    override fun onUpstreamDiscarded(eventTime: AnalyticsListener.EventTime, mediaLoadData: MediaLoadData) {
        super<AnalyticsListener>.onUpstreamDiscarded(eventTime, mediaLoadData)
    }

    override fun onDownstreamFormatChanged(eventTime: AnalyticsListener.EventTime, mediaLoadData: MediaLoadData) {
        super<AnalyticsListener>.onDownstreamFormatChanged(eventTime, mediaLoadData)
    }

    override fun onPlayerReleased(eventTime: AnalyticsListener.EventTime) {
        super<AnalyticsListener>.onPlayerReleased(eventTime)
    }

    override fun onAudioEnabled(eventTime: AnalyticsListener.EventTime, decoderCounters: DecoderCounters) {
        super<AnalyticsListener>.onAudioEnabled(eventTime, decoderCounters)
    }

    override fun onAudioDisabled(eventTime: AnalyticsListener.EventTime, decoderCounters: DecoderCounters) {
        super<AnalyticsListener>.onAudioDisabled(eventTime, decoderCounters)
    }

    override fun onAudioSessionIdChanged(eventTime: AnalyticsListener.EventTime, audioSessionId: Int) {
        super<AnalyticsListener>.onAudioSessionIdChanged(eventTime, audioSessionId)
    }

    override fun onLoadStarted(eventTime: AnalyticsListener.EventTime, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData) {
        super<AnalyticsListener>.onLoadStarted(eventTime, loadEventInfo, mediaLoadData)
    }

    override fun onAudioDecoderInitialized(eventTime: AnalyticsListener.EventTime, decoderName: String, initializationDuration: Long) {
        super<AnalyticsListener>.onAudioDecoderInitialized(eventTime, decoderName, initializationDuration)
    }

    override fun onVideoInputFormatChanged(eventTime: AnalyticsListener.EventTime, format: Format, decoderReuseEvaluation: DecoderReuseEvaluation?) {
        super<AnalyticsListener>.onVideoInputFormatChanged(eventTime, format, decoderReuseEvaluation)
    }

    override fun onAudioInputFormatChanged(eventTime: AnalyticsListener.EventTime, format: Format) {
        super<AnalyticsListener>.onAudioInputFormatChanged(eventTime, format)
    }

    override fun onAudioInputFormatChanged(eventTime: AnalyticsListener.EventTime, format: Format, decoderReuseEvaluation: DecoderReuseEvaluation?) {
        super<AnalyticsListener>.onAudioInputFormatChanged(eventTime, format, decoderReuseEvaluation)
    }

    override fun onPlayWhenReadyChanged(eventTime: AnalyticsListener.EventTime, playWhenReady: Boolean, reason: Int) {
        super<AnalyticsListener>.onPlayWhenReadyChanged(eventTime, playWhenReady, reason)
    }

    override fun onLoadCanceled(eventTime: AnalyticsListener.EventTime, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData) {
        super<AnalyticsListener>.onLoadCanceled(eventTime, loadEventInfo, mediaLoadData)
    }

    override fun onDrmKeysRemoved(eventTime: AnalyticsListener.EventTime) {
        super<AnalyticsListener>.onDrmKeysRemoved(eventTime)
    }

    override fun onDecoderInputFormatChanged(eventTime: AnalyticsListener.EventTime, trackType: Int, format: Format) {
        super<AnalyticsListener>.onDecoderInputFormatChanged(eventTime, trackType, format)
    }

    override fun onVideoDisabled(eventTime: AnalyticsListener.EventTime, decoderCounters: DecoderCounters) {
        super<AnalyticsListener>.onVideoDisabled(eventTime, decoderCounters)
    }

    override fun onEvents(player: Player, events: AnalyticsListener.Events) {
        super<AnalyticsListener>.onEvents(player, events)
    }

    override fun onSurfaceSizeChanged(eventTime: AnalyticsListener.EventTime, width: Int, height: Int) {
        super<AnalyticsListener>.onSurfaceSizeChanged(eventTime, width, height)
    }

    override fun onVideoSizeChanged(eventTime: AnalyticsListener.EventTime, width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {
        super<AnalyticsListener>.onVideoSizeChanged(eventTime, width, height, unappliedRotationDegrees, pixelWidthHeightRatio)
    }

    override fun onVideoSizeChanged(eventTime: AnalyticsListener.EventTime, videoSize: VideoSize) {
        super<AnalyticsListener>.onVideoSizeChanged(eventTime, videoSize)
    }

    override fun onDrmSessionReleased(eventTime: AnalyticsListener.EventTime) {
        super<AnalyticsListener>.onDrmSessionReleased(eventTime)
    }

    override fun onDroppedVideoFrames(eventTime: AnalyticsListener.EventTime, droppedFrames: Int, elapsedMs: Long) {
        super<AnalyticsListener>.onDroppedVideoFrames(eventTime, droppedFrames, elapsedMs)
    }

    override fun onAudioUnderrun(eventTime: AnalyticsListener.EventTime, bufferSize: Int, bufferSizeMs: Long, elapsedSinceLastFeedMs: Long) {
        super<AnalyticsListener>.onAudioUnderrun(eventTime, bufferSize, bufferSizeMs, elapsedSinceLastFeedMs)
    }

    override fun onAudioDecoderReleased(eventTime: AnalyticsListener.EventTime, decoderName: String) {
        super<AnalyticsListener>.onAudioDecoderReleased(eventTime, decoderName)
    }

    override fun onPlaybackStateChanged(eventTime: AnalyticsListener.EventTime, state: Int) {
        super<AnalyticsListener>.onPlaybackStateChanged(eventTime, state)
    }

    override fun onRenderedFirstFrame(eventTime: AnalyticsListener.EventTime, output: Any, renderTimeMs: Long) {
        super<AnalyticsListener>.onRenderedFirstFrame(eventTime, output, renderTimeMs)
    }

    override fun onMetadata(eventTime: AnalyticsListener.EventTime, metadata: Metadata) {
        super<AnalyticsListener>.onMetadata(eventTime, metadata)
    }

    override fun onBandwidthEstimate(eventTime: AnalyticsListener.EventTime, totalLoadTimeMs: Int, totalBytesLoaded: Long, bitrateEstimate: Long) {
        super<AnalyticsListener>.onBandwidthEstimate(eventTime, totalLoadTimeMs, totalBytesLoaded, bitrateEstimate)
    }

    override fun onDrmSessionAcquired(eventTime: AnalyticsListener.EventTime) {
        super<AnalyticsListener>.onDrmSessionAcquired(eventTime)
    }

    override fun onVideoDecoderInitialized(eventTime: AnalyticsListener.EventTime, decoderName: String, initializedTimestampMs: Long) {
        super<AnalyticsListener>.onVideoDecoderInitialized(eventTime, decoderName, initializedTimestampMs)
    }

    override fun onDrmSessionManagerError(eventTime: AnalyticsListener.EventTime, error: Exception) {
        super<AnalyticsListener>.onDrmSessionManagerError(eventTime, error)
    }

    override fun onDrmKeysLoaded(eventTime: AnalyticsListener.EventTime) {
        super<AnalyticsListener>.onDrmKeysLoaded(eventTime)
    }

    override fun onSkipSilenceEnabledChanged(eventTime: AnalyticsListener.EventTime, skipSilenceEnabled: Boolean) {
        super<AnalyticsListener>.onSkipSilenceEnabledChanged(eventTime, skipSilenceEnabled)
    }

    override fun onDecoderEnabled(eventTime: AnalyticsListener.EventTime, trackType: Int, decoderCounters: DecoderCounters) {
        super<AnalyticsListener>.onDecoderEnabled(eventTime, trackType, decoderCounters)
    }

    override fun onTracksChanged(eventTime: AnalyticsListener.EventTime, trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {
        super<AnalyticsListener>.onTracksChanged(eventTime, trackGroups, trackSelections)
    }

    override fun onVolumeChanged(eventTime: AnalyticsListener.EventTime, volume: Float) {
        // Volume changes are not mirrored here; toggleVolume and prepareVideoPlayer call
        // setVolumeIcons directly after changing the volume.
        super<AnalyticsListener>.onVolumeChanged(eventTime, volume)
    }

    override fun onVideoFrameProcessingOffset(eventTime: AnalyticsListener.EventTime, totalProcessingOffsetUs: Long, frameCount: Int) {
        super<AnalyticsListener>.onVideoFrameProcessingOffset(eventTime, totalProcessingOffsetUs, frameCount)
    }

    override fun onIsLoadingChanged(eventTime: AnalyticsListener.EventTime, isLoading: Boolean) {
        super<AnalyticsListener>.onIsLoadingChanged(eventTime, isLoading)
    }

    override fun onAudioDecoderInitialized(eventTime: AnalyticsListener.EventTime, decoderName: String, initializedTimestampMs: Long, initializationDurationMs: Long) {
        super<AnalyticsListener>.onAudioDecoderInitialized(eventTime, decoderName, initializedTimestampMs, initializationDurationMs)
    }

    override fun onVideoEnabled(eventTime: AnalyticsListener.EventTime, decoderCounters: DecoderCounters) {
        super<AnalyticsListener>.onVideoEnabled(eventTime, decoderCounters)
    }

    override fun onMediaMetadataChanged(eventTime: AnalyticsListener.EventTime, mediaMetadata: MediaMetadata) {
        super<AnalyticsListener>.onMediaMetadataChanged(eventTime, mediaMetadata)
    }

    override fun onDrmSessionAcquired(eventTime: AnalyticsListener.EventTime, state: Int) {
        super<AnalyticsListener>.onDrmSessionAcquired(eventTime, state)
    }

    override fun onStaticMetadataChanged(eventTime: AnalyticsListener.EventTime, metadataList: MutableList<Metadata>) {
        super<AnalyticsListener>.onStaticMetadataChanged(eventTime, metadataList)
    }

    override fun onAudioAttributesChanged(eventTime: AnalyticsListener.EventTime, audioAttributes: AudioAttributes) {
        super<AnalyticsListener>.onAudioAttributesChanged(eventTime, audioAttributes)
    }

    override fun onAudioCodecError(eventTime: AnalyticsListener.EventTime, audioCodecError: Exception) {
        super<AnalyticsListener>.onAudioCodecError(eventTime, audioCodecError)
    }

    override fun onAudioPositionAdvancing(eventTime: AnalyticsListener.EventTime, playoutStartSystemTimeMs: Long) {
        super<AnalyticsListener>.onAudioPositionAdvancing(eventTime, playoutStartSystemTimeMs)
    }

    override fun onLoadCompleted(eventTime: AnalyticsListener.EventTime, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData) {
        super<AnalyticsListener>.onLoadCompleted(eventTime, loadEventInfo, mediaLoadData)
    }

    override fun onLoadError(eventTime: AnalyticsListener.EventTime, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData, error: IOException, wasCanceled: Boolean) {
        super<AnalyticsListener>.onLoadError(eventTime, loadEventInfo, mediaLoadData, error, wasCanceled)
    }

    override fun onVideoInputFormatChanged(eventTime: AnalyticsListener.EventTime, format: Format) {
        super<AnalyticsListener>.onVideoInputFormatChanged(eventTime, format)
    }

    override fun onAudioSinkError(eventTime: AnalyticsListener.EventTime, audioSinkError: Exception) {
        super<AnalyticsListener>.onAudioSinkError(eventTime, audioSinkError)
    }

    override fun onVideoDecoderReleased(eventTime: AnalyticsListener.EventTime, decoderName: String) {
        super<AnalyticsListener>.onVideoDecoderReleased(eventTime, decoderName)
    }

    override fun onVideoCodecError(eventTime: AnalyticsListener.EventTime, videoCodecError: Exception) {
        super<AnalyticsListener>.onVideoCodecError(eventTime, videoCodecError)
    }

    override fun onVideoDecoderInitialized(eventTime: AnalyticsListener.EventTime, decoderName: String, initializedTimestampMs: Long, initializationDurationMs: Long) {
        super<AnalyticsListener>.onVideoDecoderInitialized(eventTime, decoderName, initializedTimestampMs, initializationDurationMs)
    }

    // The body is empty, so this callback has no effect on this screen.
    override fun onApiError(error: Exception) {}

    // The go-back button routes here as well, so it also leaves the screen without saving.
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onPause() {
        super.onPause()
        // Pausing keeps the player and its position. The player is released only when the activity
        // is destroyed.
        videoGoToBackground()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Frees the decoder and other player resources once the activity is gone.
        releasePlayer()
    }
}
