/*
 * Plays one video URL full screen with ExoPlayer, optionally merged with a WebVTT subtitle track,
 * and returns the position, playing flag and volume to the caller as a result. Launch values
 * arrive as intent extras and are copied into a VideoViewModel by getData, so they survive
 * activity recreation. Each onResume first builds a fresh player in initVideo and then wires
 * media, listeners and the view in prepareVideoPlayer; prepareVideoPlayer gives up when no player
 * exists, so that order matters. onPause pauses playback, onDestroy copies the player's state back
 * into the ViewModel before releasing it, and player errors trigger a small number of rebuilds.
 */
package com.taltaza.io.views.activities

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.TextureView
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders

import com.taltaza.io.R
import com.taltaza.io.getGraph
import com.taltaza.io.extensions.getDpiTopx
import com.taltaza.io.extensions.onClick
import com.taltaza.io.extensions.setMargins
import com.taltaza.io.util.getApplicationName
import com.taltaza.io.viewmodel.VideoViewModel
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MergingMediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.SingleSampleMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.DefaultTimeBar
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.MimeTypes
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoListener

/**
 * Registers itself as both the video listener and the player event listener, so playback callbacks
 * arrive on this activity.
 */
class FullScreenVideoActivity : AppCompatActivity(), VideoListener, Player.EventListener {

    private var player: SimpleExoPlayer? = null

    /**
     * Last playback state seen, so onPlayerStateChanged can tell a READY to ENDED transition apart
     * from other ways of reaching ENDED.
     */
    private var previousState: Int = 0

    /**
     * Passed as the selection flags of the subtitle track; onPlayerError sets it to 0 before
     * rebuilding.
     */
    private var selectionFlagSubtitle: Int = -1

    /**
     * Starts at -1 so the pre-increment in onPlayerError yields 0, 1 and 2 for the first three
     * errors, which rebuild the player; the fourth error and later ones reach 3 or more and are
     * ignored.
     */
    private var retryErrorExoplayer: Int = -1

    /**
     * Obtained lazily from ViewModelProviders, so the same instance and its playback state outlive
     * configuration-driven recreation.
     */
    private val viewModel: VideoViewModel by lazy {
        ViewModelProviders.of(this).get(VideoViewModel::class.java)
    }

    /**
     * Returns the video source unchanged when there is no subtitle URL; otherwise it returns a
     * MergingMediaSource so the video and the side-loaded subtitle play as one source.
     */
    private fun addSubtitleSourceIfExists(
        player: SimpleExoPlayer,
        dataSourceFactory: DefaultDataSourceFactory,
        videoSource: MediaSource,
        subtitleUri: String?
    ): MediaSource? {
        if (subtitleUri.isNullOrEmpty()) {
            return videoSource
        } else {
            val uri = Uri.parse(subtitleUri)
            val subtitle =
                MediaItem.Subtitle(uri, MimeTypes.TEXT_VTT, "en", selectionFlagSubtitle)
            val subtitleSource =
                SingleSampleMediaSource.Factory(dataSourceFactory).createMediaSource(subtitle, C.TIME_UNSET)
            return MergingMediaSource(videoSource, subtitleSource)
        }
    }

    /**
     * Each field is taken from the extras only while the ViewModel still holds its unset value
     * (null, 0L, null or 0f), so values already set in the ViewModel win over the launch intent.
     */
    private fun getData() {
        if (viewModel.videoUrl == null) viewModel.videoUrl = intent.extras?.getString(ARG_VIDEO_URI)
        if (viewModel.subtitleUrl == null) viewModel.subtitleUrl = intent.extras?.getString(ARG_SUBTITLE_URI)
        // Without a video URL there is nothing to play, so the activity is closed.
        if (viewModel.videoUrl == null) {
            finish()
        }
        if (viewModel.currentPosition == 0L) {
            viewModel.currentPosition = intent.extras?.getLong(ARG_MILLI_SECONDS_PLAYING) ?: 0
        }
        if (viewModel.isPlayerPlaying == null) {
            viewModel.isPlayerPlaying =
                intent.extras?.getBoolean(ARG_IS_VIDEO_PLAYER_PLAYING) ?: false
        }
        // A stored volume of 0f counts as unset here, so after muting, a later call reloads the
        // extra, which defaults to 1f.
        if (viewModel.volume == 0f) {
            viewModel.volume = intent.extras?.getFloat(ARG_VIDEO_VOLUME, 1f) ?: 1f
        }
        setVolumeIcons()
    }

    /**
     * Sets only the fullscreen flag; onWindowFocusChanged later applies the fuller immersive set.
     */
    private fun goFullScreen() {
        val decorView: View = window.decorView
        val uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN
        decorView.systemUiVisibility = uiOptions
    }

    private fun initVideo() {
        // The position must be read before releasePlayer clears the field, so that a rebuilt
        // player resumes where the old one was.
        player?.let { viewModel.currentPosition = it.currentPosition }
        releasePlayer()
        val trackSelectionFactory = AdaptiveTrackSelection.Factory()
        val trackSelector = DefaultTrackSelector(trackSelectionFactory)
        player = SimpleExoPlayer
            .Builder(this)
            .setTrackSelector(trackSelector)
            .build()

        val videoPlayerStatic: PlayerView? = findViewById(R.id.activityFullScreenVideo)
        // Temporary mode; prepareVideoPlayer switches the view to RESIZE_MODE_FIT.
        videoPlayerStatic?.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT
        player?.playWhenReady = viewModel.isPlayerPlaying ?: false
        player?.volume = viewModel.volume
    }

    private fun prepareVideoPlayer(videoUri: Uri, subtitleUri: String?) {

        if (player == null) {
            Toast.makeText(this, "No video player available", Toast.LENGTH_LONG).show()
            return
        }

        val videoPlayerStatic: PlayerView? = findViewById(R.id.activityFullScreenVideo)
        videoPlayerStatic?.requestFocus()
        videoPlayerStatic?.controllerShowTimeoutMs = 2500 // 2.5 seconds
        // The data source factory sends a user agent built from the application name and reports
        // transfer data to a fresh bandwidth meter.
        val bandwidthMeter = DefaultBandwidthMeter()
        val dataSourceFactory =
            DefaultDataSourceFactory(
                this,
                Util.getUserAgent(this, getApplicationName(this)),
                bandwidthMeter
            );

        val mediaItem = MediaItem.Builder().setUri(videoUri).build()
        val videoSource = ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
        val mediaSource = addSubtitleSourceIfExists(player!!, dataSourceFactory, videoSource, subtitleUri)

        videoPlayerStatic?.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        mediaSource?.let {
            player!!.setMediaSource(it)
        }
        // Listeners are added after prepare, and this activity receives events such as
        // onPlayerError and onPlayerStateChanged through them.
        player!!.prepare()
        player!!.addListener(this)
        player?.addVideoListener(this)
        // The cast requires the layout's PlayerView to use a TextureView surface; if the view is
        // missing or uses another surface type, the cast throws.
        player!!.clearVideoSurface()
        player!!.setVideoTextureView(videoPlayerStatic?.videoSurfaceView as TextureView)
        // Starts from the position stored in the ViewModel.
        player!!.seekTo(viewModel.currentPosition)
        player!!.repeatMode = Player.REPEAT_MODE_OFF

        val buttonClose: ImageView? = findViewById(R.id.closeIconView)
        buttonClose?.visibility = View.VISIBLE

        videoPlayerStatic?.player = player
        findViewById<ImageButton>(R.id.exo_volume)?.onClick { toggleVolume() }
    }

    /**
     * Setting player to null lets the null checks elsewhere treat the player as gone after
     * release.
     */
    private fun releasePlayer() {
        player?.let {
            it.release()
            player = null
        }
    }

    private fun setVolumeIcons() {
        val volumeButton = findViewById<ImageButton>(R.id.exo_volume) ?: return
        volumeButton.setImageResource(
            if (viewModel.volume == 0f) R.drawable.ic_volume_off
            else R.drawable.ic_volume_up
        )
    }

    /**
     * Decides from the ViewModel volume, not the player's: 1f becomes 0f, and 0f becomes 0.8f. It
     * then stores what the player reports, or 0f when there is no player.
     */
    private fun toggleVolume() {
        val currentVolume = viewModel.volume
        if (currentVolume > 0) {
            player?.volume = 0f
        } else {
            player?.volume = 0.8f
        }
        viewModel.volume = player?.volume ?: 0.0f
        setVolumeIcons()
    }

    /**
     * Records the paused state in the ViewModel as well, so initVideo applies playWhenReady =
     * false when the player is rebuilt.
     */
    private fun videoGoToBackground() {
        if (player != null) {
            viewModel.isPlayerPlaying = false
            player?.playWhenReady = false
        }
    }

    /**
     * Returns the result only when a player exists; with no player, back does nothing because
     * super is not called. The position comes from the player, while the playing flag and volume
     * come from the ViewModel.
     */
    override fun onBackPressed() {
        player?.let {
            intent.putExtra(ARG_MILLI_SECONDS_PLAYING, it.currentPosition)
            intent.putExtra(ARG_IS_VIDEO_PLAYER_PLAYING, viewModel.isPlayerPlaying)
            intent.putExtra(ARG_VIDEO_VOLUME, viewModel.volume)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    /**
     * Because the ViewModel fields are normally set by now, this mainly refreshes the volume icon.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        getData()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fullscreen_video)
        getData()
        // The close button reuses the back path, so it also returns position, playing flag and
        // volume.
        findViewById<ImageButton>(R.id.buttonCloseFullScreenVideo)?.setOnClickListener {
            onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        return true
    }

    /**
     * State is copied into the ViewModel before release, while the player can still report it.
     */
    override fun onDestroy() {
        player?.let {
            viewModel.currentPosition = it.currentPosition
            viewModel.isPlayerPlaying = it.playWhenReady
            viewModel.volume = it.volume
        }
        releasePlayer()
        super.onDestroy()
    }

    override fun onLoadingChanged(isLoading: Boolean) {
    }

    override fun onPause() {
        super.onPause()
        // On API 27 and above, the activity requests sensor portrait orientation when it pauses.
        if (Build.VERSION.SDK_INT >= 27) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }
        videoGoToBackground()
    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
    }

    override fun onPlayerError(error: ExoPlaybackException) {
        if (++retryErrorExoplayer < 3) {
            // Retries rebuild the player and re-prepare it with the subtitle selection flags set
            // to 0.
            selectionFlagSubtitle = 0
            initVideo()
            val videoUri = Uri.parse(viewModel.videoUrl)
            prepareVideoPlayer(videoUri, viewModel.subtitleUrl)
        }
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        // Mirrors playWhenReady into the ViewModel, which is what onBackPressed returns.
        viewModel.isPlayerPlaying = playWhenReady
        // Closing only on READY to ENDED means a stream that ends without first becoming ready
        // does not close the screen.
        if (playbackState == Player.STATE_ENDED && previousState == Player.STATE_READY) {
            onBackPressed()
        }
        previousState = playbackState
        // Margins are re-applied on every state change: 24dp at the start and end, 0 at the top
        // and 10dp at the bottom.
        findViewById<DefaultTimeBar>(R.id.exo_progress)?.setMargins(
            getDpiTopx(24),
            0,
            getDpiTopx(24),
            getDpiTopx(10)
        )
        if (playbackState == Player.STATE_BUFFERING) {
            findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.VISIBLE
        } else {
            findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.INVISIBLE
        }
        // The screen stays on only while playback is requested and the player is neither idle nor
        // ended.
        if (playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED || !playWhenReady) {
            findViewById<PlayerView>(R.id.activityFullScreenVideo)?.keepScreenOn = false
        } else {
            findViewById<PlayerView>(R.id.activityFullScreenVideo)?.keepScreenOn = true
        }
    }

    override fun onRepeatModeChanged(repeatMode: Int) {
    }

    /**
     * The player is rebuilt on every resume and resumes from the position stored in the ViewModel.
     */
    override fun onResume() {
        super.onResume()
        goFullScreen()
        initVideo()
        val videoUri = Uri.parse(viewModel.videoUrl)
        prepareVideoPlayer(videoUri, viewModel.subtitleUrl)
        getGraph(this).analyticsService.logScreen(this, "video_full_screen");
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // A null URL is stored as the text "null", because toString is called on a nullable value.
        outState.putString(ARG_VIDEO_URI, viewModel.videoUrl.toString())
        outState.putString(ARG_SUBTITLE_URI, viewModel.subtitleUrl.toString())
    }

    override fun onTracksChanged(
        trackGroups: TrackGroupArray,
        trackSelections: TrackSelectionArray
    ) {
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Hides the status bar and keeps the layout stable under it, and IMMERSIVE keeps the
        // system bars hidden while the user interacts with the screen.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE)
        val colorBlack100 = ContextCompat.getColor(this, R.color.black100)
        window.navigationBarColor = colorBlack100
        window.statusBarColor = colorBlack100
        actionBar?.hide()
    }

    /**
     * Keys shared by the launch intent, the result intent and the saved instance state.
     */
    companion object {
        val ARG_VIDEO_URI = "videouri"
        val ARG_SUBTITLE_URI = "subtitleuri"
        val ARG_FULL_SCREEN_VIDEO = 66
        val ARG_MILLI_SECONDS_PLAYING = "secondsplaying"
        val ARG_IS_VIDEO_PLAYER_PLAYING = "isvideoplayerplaying"
        val ARG_VIDEO_VOLUME = "volume"
    }
}
