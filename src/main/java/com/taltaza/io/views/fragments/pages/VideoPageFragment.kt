/*
 * Plays a page's video with ExoPlayer inside a page fragment, with an optional WebVTT subtitle
 * track, a tap-to-dismiss thumbnail overlay, a volume toggle and a button that hands playback to a
 * full-screen activity. onViewCreated reads the URLs from the page data, then initVideo builds the
 * player and prepareVideoPlayer wires the media source, the surface, the listeners and the
 * buttons. The player is released in onStop and onDestroy, which saves its position and volume.
 * onResume rebuilds it when it is null and restores the position, the mute state and the
 * playWhenReady flag that onPause stored. Player state callbacks drive the loader, the buffering
 * spinner and the keep-screen-on flag.
 */
package com.taltaza.io.views.fragments.pages

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.taltaza.io.R
import com.taltaza.io.extensions.isPhoneRtl
import com.taltaza.io.extensions.onClick
import com.taltaza.io.extensions.visible
import com.taltaza.io.models.Chapter
import com.taltaza.io.models.Page
import com.taltaza.io.util.getApplicationName
import com.taltaza.io.util.GlideUrlWithQueryParameter
import com.taltaza.io.views.activities.FullScreenVideoActivity
import com.taltaza.io.views.widgets.LottieView
import com.taltaza.io.views.widgets.ThemingTextView
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.MediaItem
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
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy
import com.google.android.exoplayer2.util.MimeTypes
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoListener

/**
 * Implements both listener interfaces because prepareVideoPlayer registers this instance with
 * addListener and addVideoListener.
 */
class VideoPageFragment : BasicPageFragment(), VideoListener, Player.EventListener {

    private var resumeWindow = 0
    /**
     * Playback position in milliseconds. releasePlayer captures it, clamped to at least 0, and
     * onResume seeks the new player to it.
     */
    private var resumePosition = 0L
    private var trackSelector: DefaultTrackSelector? = null
    /**
     * Null from releasePlayer until initVideo builds a new player, so every use goes through a
     * safe call or the null check in prepareVideoPlayer.
     */
    var player: SimpleExoPlayer? = null
    private var uri: String? = null
    private var subtitleUri: String? = null
    var videoIsLandscape = true
    /**
     * Set true on each prepare and cleared on the first STATE_READY, so the loader is hidden once
     * per preparation.
     */
    var videoIsPreparing = true
    private var mainHandler: Handler? = null
    /**
     * Null until the first onPause. While it is null, onResume keeps the playWhenReady value that
     * prepareVideoPlayer derived from autoplay.
     */
    private var resumePlayWhenReady: Boolean? = null
    /**
     * Captured in releasePlayer. On restore, 0 means muted and any other value unmutes to 0.8.
     */
    private var resumeVolume: Float? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_page_video, container, false)
        return view
    }

    /**
     * Adds a Subtitle Layer to the Video, if the Url is set
     */
    private fun addSubtitleSourceIfExists(
            player: SimpleExoPlayer, dataSourceFactory: DefaultDataSourceFactory,
            videoSource: MediaSource, subtitleUri: String?
    ): MediaSource {
        // A null or empty subtitle URL returns the video source unchanged.
        if (subtitleUri != null && subtitleUri.isNotEmpty()) {
            try {
                val subtitlePath: Uri = Uri.parse(subtitleUri)
                // The track is always declared as WebVTT in "en"; Format.NO_VALUE leaves its
                // selection flags unset.
                val subtitleFormat = MediaItem.Subtitle(
                        subtitlePath,
                        MimeTypes.TEXT_VTT,
                        "en",
                        Format.NO_VALUE
                )
                // C.TIME_UNSET tells the single-sample source that the subtitle duration is
                // unknown.
                val subtitleSource = SingleSampleMediaSource.Factory(dataSourceFactory)
                        .setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy())
                        .createMediaSource(subtitleFormat, C.TIME_UNSET)
                // The merged source plays both sources in parallel, so the subtitle track is timed
                // against the video; for example, one video plus one VTT file yields one source
                // exposing both tracks.
                return MergingMediaSource(videoSource, subtitleSource);
            } catch (e: ExoPlaybackException) {
                return videoSource;
            }
        } else {
            return videoSource;
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //Mirror the screen if the system is RTL and rootLayout is flipped (horizontally) properly
        if (isPhoneRtl(this)) {
            // A 180 degree turn around the vertical axis mirrors the whole root layout
            // horizontally.
            view.findViewById<RelativeLayout>(R.id.rootLayout)?.rotationY = 180f
        }
        // Everything below runs only when the page has a video URL; without one, no player is
        // built here.
        page?.data?.videoUrl?.let { url ->
            uri = url
            subtitleUri = page?.data?.videoSubtitleUrl

            view.findViewById<ThemingTextView>(R.id.titleViewUnderImage)?.text = page?.title

            page?.description?.let {
                view.findViewById<ThemingTextView>(R.id.descriptionView)?.setHtmlText(it)
            }

            // initVideo must run before prepareVideoPlayer, which shows a toast and returns early
            // when the player is null.
            this.initVideo()
            this.prepareVideoPlayer(url, subtitleUri)

            // The overlay covers the player until it is tapped. Tapping only hides it and does not
            // change playback.
            page?.data?.thumbnailUrl?.let { thumbnailUrl ->

                view.findViewById<ConstraintLayout>(R.id.videoPageThumbnailLayout)?.visibility =
                        View.VISIBLE

                // Loads through GlideUrlWithQueryParameter; the placeholder image is shown both
                // while loading and on error.
                com.bumptech.glide.Glide.with(requireContext())
                        .load(GlideUrlWithQueryParameter(thumbnailUrl))
                        .apply(
                                RequestOptions().centerCrop()
                                        .placeholder(R.drawable.placeholder_image)
                                        .error(R.drawable.placeholder_image)
                        )
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(view.findViewById<ImageView>(R.id.videoPageThumbnail))

                view.findViewById<ConstraintLayout>(R.id.videoPageThumbnailLayout)
                        ?.setOnClickListener {
                            view.findViewById<ConstraintLayout>(R.id.videoPageThumbnailLayout)?.visibility =
                                    View.GONE
                        }
            }

            // The base-class hooks are set up last, after the player and thumbnail.
            page?.let { initHooks(it) }
        }
    }

    override fun onResume() {
        super.onResume()
        // The player is null only after releasePlayer, so returning from a plain onPause keeps the
        // existing player untouched.
        if (this.player == null) {
            this.initVideo()
            page?.data?.videoUrl?.let {
                this.prepareVideoPlayer(it, this.page?.data?.videoSubtitleUrl)
            }
            // For example, a player stopped at 42000 ms is rebuilt and seeks to 42000.
            player?.seekTo(resumePosition)
            resumeVolume?.let { muteVolume(it == 0f) }
            // Overrides the autoplay value set in prepareVideoPlayer with the state saved in
            // onPause.
            resumePlayWhenReady?.let { player?.playWhenReady = it }
        }
    }

    private fun initVideo() {

        view?.findViewById<ThemingTextView>(R.id.titleView)?.visibility = View.VISIBLE
        view?.findViewById<LottieView>(R.id.loaderVideoFragment)?.visibility = View.VISIBLE

        mainHandler = Handler()
        // Adaptive selection lets the selector switch between video tracks of different quality.
        @SuppressLint("UnsafeOptInUsageError")
        val videoTrackSelectionFactory =
                AdaptiveTrackSelection.Factory()
        @SuppressLint("UnsafeOptInUsageError")
        val trackSelector = DefaultTrackSelector(videoTrackSelectionFactory)
        // A null activity leaves the player null, which prepareVideoPlayer then reports with a
        // toast.
        this.player =
                activity?.let { SimpleExoPlayer.Builder(it).setTrackSelector(trackSelector).build() }
    }

    fun videoGoToBackground() {
        // Pauses without releasing, so the buffer and position stay, unlike releasePlayer.
        player?.playWhenReady = false
    }

    /**
     * 0.8 is the unmuted level. The icon is kept in step with the volume because toggleVolume
     * decides by checking volume == 0f.
     */
    private fun muteVolume(muteIt: Boolean) {
        if (muteIt) {
            this.player?.volume = 0f
            this.view?.findViewById<ImageButton>(R.id.exo_volume)
                    ?.setImageResource(R.drawable.ic_volume_off)
        } else {
            this.player?.volume = 0.8f
            this.view?.findViewById<ImageButton>(R.id.exo_volume)
                    ?.setImageResource(R.drawable.ic_volume_up)
        }
    }

    private fun prepareVideoPlayer(videoUri: String, subtitleUri: String?) {
        this.videoIsPreparing = true
        val autoplay: Boolean = this.page?.data?.autoplay ?: false
        // Autoplaying pages start muted; pages that wait for the user start at volume 0.8.
        muteVolume(autoplay)
        this.player?.playWhenReady = autoplay

        val uri = Uri.parse(videoUri)

        // The two calls above use safe calls, so they do nothing when the player is null; this
        // check then stops before any wiring.
        if (this.player == null) {
            this.activity?.let {
                Toast.makeText(
                        it, "No video player available",
                        Toast.LENGTH_LONG
                ).show()
            }
            return
        }

        val player = this.player!!
        // Passes both URLs, the current position in milliseconds and the playWhenReady flag. The
        // result comes back to the activity under the ARG_FULL_SCREEN_VIDEO request code.
        view?.findViewById<ImageView>(R.id.buttonFullScreenVideo)!!.setOnClickListener {
            val intent = Intent(activity!!, FullScreenVideoActivity()::class.java)
            intent.putExtra(
                    FullScreenVideoActivity.ARG_VIDEO_URI,
                    page?.data?.videoUrl
            )
            intent.putExtra(
                    FullScreenVideoActivity.ARG_SUBTITLE_URI,
                    page?.data?.videoSubtitleUrl
            )
            intent.putExtra(
                    FullScreenVideoActivity.ARG_MILLI_SECONDS_PLAYING,
                    player.currentPosition
            )
            intent.putExtra(
                    FullScreenVideoActivity.ARG_IS_VIDEO_PLAYER_PLAYING,
                    player.playWhenReady
            )

            activity?.startActivityForResult(
                    intent,
                    FullScreenVideoActivity.ARG_FULL_SCREEN_VIDEO
            )
        }

        view?.findViewById<PlayerView>(R.id.fragmentVideo)?.requestFocus()
        // The controls hide 2500 ms after the last interaction.
        view?.findViewById<PlayerView>(R.id.fragmentVideo)?.controllerShowTimeoutMs = 2500
        // Measures bandwidth during playback.
        val bandwidthMeter = DefaultBandwidthMeter()
        // Produces DataSource instances through which media data is loaded.
        val dataSourceFactory = this.activity?.let {
            // The user agent is built from the application name, and the bandwidth meter is passed
            // in as the transfer listener.
            DefaultDataSourceFactory(
                    it, Util.getUserAgent(it, getApplicationName(it)), bandwidthMeter
            )
        }
        // This is the MediaSource representing the media to be played.
        val videoSource = dataSourceFactory?.let { factory ->
            val mediaItem = MediaItem.Builder()
                    .setUri(uri)
                    .build()
            // A progressive source loads one media file directly rather than through an adaptive
            // manifest.
            ProgressiveMediaSource.Factory(factory)
                    .createMediaSource(mediaItem)
        }

        // Null when the activity is null, in which case no media source is set before prepare.
        val videoWithSubtitlePlayer = dataSourceFactory?.let { factory ->
            videoSource?.let { source ->
                addSubtitleSourceIfExists(
                        player, factory, source, subtitleUri
                )
            }
        }

        videoWithSubtitlePlayer?.let { player.setMediaSource(it) }
        player.prepare()
        player.addListener(this)
        player.addVideoListener(this)
        // Detaches any earlier surface before attaching the PlayerView's surface. The cast throws
        // if that surface is not a TextureView.
        player.clearVideoSurface()
        player.setVideoTextureView(view?.findViewById<PlayerView>(R.id.fragmentVideo)!!.videoSurfaceView as TextureView)
        // Seeks one millisecond past the current position; on a fresh player that is position 0,
        // so the seek is to 1 ms.
        player.seekTo(player.currentPosition + 1)
        player.repeatMode = Player.REPEAT_MODE_OFF
        // Binding the player to the PlayerView lets its controls drive this player.
        view?.findViewById<PlayerView>(R.id.fragmentVideo)?.player = player

        view?.findViewById<ImageButton>(R.id.exo_volume)?.onClick {
            toggleVolume()
        }
    }

    override fun onStop() {
        // Pausing first, then releasing, saves the position and volume before the player goes
        // away; onResume rebuilds the player from them.
        super.onStop()
        videoGoToBackground()
        releasePlayer()
    }

    override fun onDestroy() {
        super.onDestroy()
        // If onStop already released the player, this call does nothing, because releasePlayer
        // checks for null.
        releasePlayer()
    }

    override fun onPause() {
        super.onPause()
        // Keeps the last known value when the player is already null.
        resumePlayWhenReady = player?.playWhenReady ?: resumePlayWhenReady
        videoGoToBackground()
    }

    private fun releasePlayer() {
        if (this.player != null) {
            // The position and volume are read before release(), while the player still holds
            // them.
            this.updateResumePosition()
            this.resumeVolume = this.player?.volume
            this.player?.release()
            this.player = null
            this.trackSelector = null
        }
    }

    private fun updateResumePosition() {
        this.resumeWindow = this.player?.currentWindowIndex ?: 0
        // Clamped to at least 0 ms; a null player yields 0.
        this.resumePosition = java.lang.Long.max(0, this.player?.contentPosition ?: 0)
    }

    companion object {

        val ARG_URI = "arguri"
        private val ARG_CHAPTER = "chapter"
        private val ARG_PAGE = "page"
        private val ARG_IS_LAST = "is_last"

        /**
         * Packs the chapter and page as Parcelables, plus the last-page flag, into the fragment
         * arguments, which the framework keeps across recreation.
         */
        fun newInstance(chapter: Chapter, page: Page, isLast: Boolean): Fragment {

            val fragment = VideoPageFragment()
            val args = Bundle()
            args.putParcelable(ARG_CHAPTER, chapter)
            args.putParcelable(ARG_PAGE, page)
            args.putBoolean(ARG_IS_LAST, isLast)
            fragment.arguments = args
            return fragment
        }
    }

    private fun maintainAspectRatio(videoWidth: Int, videoHeight: Int) {

        val frameLayout = this.view?.findViewById<PlayerView>(R.id.fragmentVideo)
        val params = frameLayout?.layoutParams
        val screenWidth = this.view?.findViewById<PlayerView>(R.id.fragmentVideo)?.width

    }

    override fun onVideoSizeChanged(
            width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float
    ) {
        // Forwards the decoded frame width and height.
        this.maintainAspectRatio(width, height)
    }

    override fun onRenderedFirstFrame() {

    }

    override fun onTracksChanged(
        trackGroups: TrackGroupArray,
        trackSelections: TrackSelectionArray
    ) {

    }

    override fun onLoadingChanged(isLoading: Boolean) {

    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        //Hide the loader once the player is ready
        if (this.videoIsPreparing && playbackState == Player.STATE_READY) {
            this.videoIsPreparing = false
            this.view?.findViewById<LottieView>(R.id.loaderVideoFragment)?.visibility = View.GONE
            if (!this.videoIsLandscape) {
                this.view?.findViewById<ThemingTextView>(R.id.titleView)?.visibility = View.GONE
            } else {
                if (!this.videoIsLandscape) {
                    this.view?.findViewById<ThemingTextView>(R.id.titleView)?.visible(true)
                }
            }

        }

        // The spinner is visible only while buffering. INVISIBLE, not GONE, keeps its space in the
        // layout.
        if (playbackState == Player.STATE_BUFFERING) {
            this.view?.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.VISIBLE
        } else {
            this.view?.findViewById<ProgressBar>(R.id.progress_bar)?.visibility =
                    View.INVISIBLE
        }

        // Show video when playing
        if (playbackState == Player.STATE_READY) {
            // Alpha is set to 1 on every ready state; nothing in this class lowers it.
            this.view?.findViewById<PlayerView>(R.id.fragmentVideo)?.alpha = 1f
        }

        // Keep screen on, if Video is playing, otherwise allow the screen to sleep again
        if (playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED || !playWhenReady) {
            this.view?.findViewById<PlayerView>(R.id.fragmentVideo)?.keepScreenOn = false
        } else {
            this.view?.findViewById<PlayerView>(R.id.fragmentVideo)?.keepScreenOn = true
        }
    }

    private fun toggleVolume() {
        // Any nonzero volume counts as unmuted: for example, 0.5 goes to 0 and 0 goes to 0.8. With
        // a null player the comparison is false, so only the icon switches to off.
        if (this.player?.volume == 0f) {
            this.player?.volume = 0.8f
            this.view?.findViewById<ImageButton>(R.id.exo_volume)
                    ?.setImageResource(R.drawable.ic_volume_up)
        } else {
            this.player?.volume = 0f
            this.view?.findViewById<ImageButton>(R.id.exo_volume)
                    ?.setImageResource(R.drawable.ic_volume_off)
        }
    }

    override fun onPlayerError(error: ExoPlaybackException) {

    }

    override fun onRepeatModeChanged(repeatMode: Int) {

    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {

    }

}
