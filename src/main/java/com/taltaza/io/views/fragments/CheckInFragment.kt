/*
 * Builds the check-in dashboard: a welcome header with image, text and an optional muted welcome
 * video, a progress gauge, a countdown to the user's first work day, a checklist split into
 * pending and completed lists, unfinished stories, followers, HR form sections and a leaderboard.
 * onViewCreated applies the course theme and observes the view model's course, and each course
 * emission re-runs setupElementsThatCouldNeedUpdate. That method wires every section from the
 * course stored in userPrefs and asks the view models to load data, whose LiveData observers then
 * fill the adapters and toggle visibility. onResume requests the course once on first load and
 * afterwards only refreshes progress, stories, HR form and checklist. One ExoPlayer is built in
 * initVideo, configured in prepareVideoPlayer, paused on pause, stop or hidden visibility, and
 * released in releasePlayer, with the fragment registered as both its event and its analytics
 * listener.
 */
package com.taltaza.io.views.fragments

import android.animation.Animator
import android.animation.ValueAnimator
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.transition.AutoTransition
import android.transition.TransitionManager
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RemoteViews
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.taltaza.io.graph
import com.taltaza.io.R
import com.taltaza.io.adapter.GenericAdapter
import com.taltaza.io.adapter.SectionedAdapter
import com.taltaza.io.adapter.viewHolder.CheckListItemViewHolder
import com.taltaza.io.adapter.viewHolder.FollowerViewHolder
import com.taltaza.io.adapter.viewHolder.HrFormCheckInSectionViewHolder
import com.taltaza.io.adapter.viewHolder.LeaderBoardCheckinItemViewHolder
import com.taltaza.io.adapter.viewHolder.YourStoryViewHolder
import com.taltaza.io.data.UserPrefsInterface
import com.taltaza.io.extensions.circleImage
import com.taltaza.io.extensions.getDpiTopx
import com.taltaza.io.extensions.observe
import com.taltaza.io.extensions.observeNonNull
import com.taltaza.io.extensions.onClick
import com.taltaza.io.extensions.afterMeasured
import com.taltaza.io.extensions.gone
import com.taltaza.io.extensions.visible
import com.taltaza.io.extensions.visibleOrGone
import com.taltaza.io.extensions.logAnalyticsEvent
import com.taltaza.io.helpers.startSurvey
import com.taltaza.io.models.CheckListItem
import com.taltaza.io.models.Course
import com.taltaza.io.models.getContrastColor
import com.taltaza.io.models.getContrastContrastColor
import com.taltaza.io.models.getPrimaryColor
import com.taltaza.io.models.getPureContrastTextColor
import com.taltaza.io.models.LeaderBoardData
import com.taltaza.io.models.Story
import com.taltaza.io.models.User
import com.taltaza.io.util.animate
import com.taltaza.io.util.getApplicationName
import com.taltaza.io.util.adjustAlpha
import com.taltaza.io.util.getDaysMinutesAndHoursLeft
import com.taltaza.io.util.GlideUrlWithQueryParameter
import com.taltaza.io.util.atLeastAPI
import com.taltaza.io.util.WrapContentLinearLayoutManager
import com.taltaza.io.viewmodel.CheckInViewModel
import com.taltaza.io.viewmodel.HrFormProgress
import com.taltaza.io.viewmodel.MainViewModel
import com.taltaza.io.viewmodel.ViewModelFactory
import com.taltaza.io.views.activities.CheckinInterface
import com.taltaza.io.views.activities.FullScreenVideoActivity
import com.taltaza.io.views.activities.HrFormActivity
import com.taltaza.io.views.activities.LeaderBoardActivity
import com.taltaza.io.views.activities.MainActivity
import com.taltaza.io.views.activities.ManagePreferencesActivity
import com.taltaza.io.views.widgets.TaltazaAppWidgetProvider
import com.taltaza.io.views.widgets.LottieView
import com.taltaza.io.views.widgets.ThemingTextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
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
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy
import com.google.android.exoplayer2.util.MimeTypes
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoSize
import com.sccomponents.gauges.ScArcGauge

import java.io.IOException

import com.pawegio.kandroid.runDelayed
import com.pawegio.kandroid.runDelayedOnUiThread
import android.util.TypedValue

/**
 * The fragment passes itself as the click listener to both checklist adapters and as the player's
 * event and analytics listener, so it must implement every callback of those interfaces even where
 * the body is empty.
 */
class CheckInFragment : Fragment(), SectionedAdapter.ClickListener<CheckListItem>,
        Player.EventListener,
        AnalyticsListener {

    private var uri: String? = null

    /**
     * Kept so setCountdown can cancel the previous timer before starting a new one, and so onStop
     * can cancel it; without this, repeated course emissions would leave several timers writing
     * into the same text views.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * Guards showCheckListPopUp against stacking a second dialog; it is set just before show and
     * cleared when either dialog button is pressed.
     */
    private var isPopUpShowing: Boolean = false
    /**
     * Set by prepareVideoPlayer and cleared on the first STATE_READY in onPlayerStateChanged, so
     * the loader hide and reveal animation run once per preparation rather than on every later
     * ready state.
     */
    var videoIsPreparing = false
    /**
     * Host activity captured in onAttach; used to open the journey screen from the stories spacer.
     */
    private var listener: CheckinInterface? = null
    /**
     * Assigned only in setProgressGauge from userPrefs, so it stays null until the first gauge
     * update; the countdown, video, popup and error-retry code read it through safe calls.
     */
    private var course: Course? = null
    /**
     * The single player instance; null before initVideo and after releasePlayer, which is why
     * every use goes through a safe call.
     */
    private var player: SimpleExoPlayer? = null
    private var trackSelector: DefaultTrackSelector? = null
    private var mainHandler: Handler? = null
    /**
     * Last progress value drawn on the gauge; the next animation starts from it, so a change from
     * 40 to 60 animates 40→60 instead of 0→60.
     */
    private var oldProgress = 0

    /**
     * Fragment-scoped view model built through the app's factory on first access; it needs a
     * context, so it can only be touched once the fragment is attached.
     */
    private val viewModel: CheckInViewModel by lazy {
        ViewModelFactory.getInstance(requireContext()).let {
            ViewModelProvider(this, it).get(CheckInViewModel::class.java)
        }
    }

    /**
     * Scoped to the host activity, so the checklist data and toggles it holds are shared with any
     * other fragment of that activity that requests the same view model.
     */
    private val mainViewModel by lazy {
        ViewModelProvider(requireActivity()).get(MainViewModel::class.java)
    }

    /**
     * Tracks the followers row state; only onFollowersContainerClick reads and flips it.
     */
    private var isFollowersListExpanded = false

    /**
     * Filled by updateResumePosition just before the player is released.
     */
    private var resumePosition: Long = 0
    private var resumeWindow: Int = 0

    /**
     * Lazily taken from the application graph; every section reads the stored course, user,
     * organization or preferences from it, and most setup methods return early when it has no
     * course.
     */
    val userPrefs: UserPrefsInterface? by lazy {
        requireContext().graph.userPrefs
    }
    private var yourStoriesAdapter = GenericAdapter<Story>({ view -> YourStoryViewHolder(view) }, null, R.layout.viewholder_your_story_item)
    /**
     * Pending list: holds unchecked items when completed items are shown separately, or all items
     * otherwise; clicks arrive in onClicked.
     */
    private val checkListAdapter = SectionedAdapter<CheckListItem>({ view -> CheckListItemViewHolder(view) }, this, R.layout.viewholder_checklist_item, R.layout.viewholder_category, false)
    /**
     * Completed list with the same layouts as the pending one; it only receives checked items and
     * only when the completed-items preference is on.
     */
    private val checkListAdapterCompleted = SectionedAdapter<CheckListItem>({ view -> CheckListItemViewHolder(view) }, this, R.layout.viewholder_checklist_item, R.layout.viewholder_category, false)
    private var followersAdapter = GenericAdapter<User>({ view -> FollowerViewHolder(view) }, null, R.layout.viewholder_follower_item)
    /**
     * HR form section holders receive the fragment itself as their second argument.
     */
    private var hrFormSectionsAdapter = GenericAdapter<HrFormProgress>({ view: View ->
        HrFormCheckInSectionViewHolder(view, this@CheckInFragment)
    }, null, R.layout.viewholder_hr_form_check_in_section)
    private var leaderBoardAdapter = GenericAdapter<LeaderBoardData.LeaderBoardItemData>({ view -> LeaderBoardCheckinItemViewHolder(view) }, null, R.layout.viewholder_leader_board_checkin_item)
    /**
     * Limits the checklist container reveal and theme tint to the first non-empty checklist
     * response, so later refreshes only update the lists.
     */
    private var firstTimeChecklist = true
    /**
     * Joins up to three first names with ", " and counts the rest; five followers A to E give "A,
     * B, C, +2", while two give "A, B" once the trailing separator is removed. An empty list
     * yields an empty string.
     */
    private fun extractFollowersNames(followers: List<User>): String {
        val followersNamesSB = StringBuilder()
        var followersLeft = 0
        followers.forEachIndexed { index, user ->
            if (index < 3) {
                followersNamesSB.append("${user.firstName}, ")
            } else {
                followersLeft++
            }
        }
        return if (followersLeft != 0) {
            followersNamesSB.append("+$followersLeft").toString()
        } else{
            followersNamesSB.removeSuffix(", ").toString()
        }
    }

    /**
     * Opens the leaderboard screen; both the leaderboard card and its "see more" label route here.
     */
    private fun goToLeaderBoard(){
        val intent = Intent(requireContext(), LeaderBoardActivity::class.java)
        startActivity(intent)
    }

    /**
     * Installs the click handler on the completed label that collapses the completed list when it
     * is shown and expands it otherwise; isShown is also false while any ancestor is hidden, in
     * which case a click expands. Each call replaces the previous listener.
     */
    private fun handleCheckListCollapse() {
        view?.findViewById<ConstraintLayout>(R.id.checkLabelContainer)!!.setOnClickListener {
            val listView = view?.findViewById<RecyclerView>(R.id.checkListRecyclerViewCompleted)!!
            if (listView.isShown) {
                setDropUpChecklist()
            } else {
                setDropDownChecklist()
            }
        }
    }

    /**
     * Any existing player is released first, so a retry or refresh never leaves two players
     * holding decoders; the new player uses an adaptive track selector and still has to be
     * prepared by prepareVideoPlayer.
     */
    private fun initVideo() {
        releasePlayer()
        mainHandler = Handler()
        val videoTrackSelectionFactory = AdaptiveTrackSelection.Factory()
        val trackSelector = DefaultTrackSelector(requireContext(), videoTrackSelectionFactory)

        player = SimpleExoPlayer.Builder(requireContext()).setTrackSelector(trackSelector).build()
    }

    /**
     * The first three followers are reversed and index i goes to the view named follower(3 - i).
     * With [A, B, C] that is C→follower3, B→follower2, A→follower1; with only [A, B] it is
     * B→follower3 and A→follower2, and follower1 is left untouched. Images are only made visible
     * here, never hidden.
     */
    private fun loadFollowersPictures(followers: List<User>) {
        followers.take(3).reversed().forEachIndexed { index, user ->
            //followerImage is binded in reverse
            val followerImage = view?.findViewById<ConstraintLayout>(R.id.followersContainer)!!
                .findViewById<AppCompatImageView>(resources.getIdentifier(
                        "follower${3 - index}", "id", activity?.packageName
                ))
            if (followerImage != null) {
                followerImage.visibility = View.VISIBLE
                user.imageUrl?.let {
                    followerImage.circleImage(it, 2f)
                }
            }
        }
    }

    /**
     * Runs only when autoplay is explicitly false (null does not count) and a thumbnail URL
     * exists; the thumbnail overlay itself becomes visible later in onPlayerStateChanged, once the
     * player is ready.
     */
    private fun loadVideoThumbnail(course: Course) {
        if (course.welcomeVideoAutoPlay == false) {
            val thumbnailUrl = course.welcomeVideoThumbnailUrl
            if (thumbnailUrl != null ) {
                Glide.with(this)
                        .load(GlideUrlWithQueryParameter(thumbnailUrl))
                        .apply(RequestOptions()
                                .placeholder(R.drawable.placeholder_image)
                                .error(R.drawable.placeholder_image))
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(view?.findViewById<ImageView>(R.id.videoThumbnail)!!)

                // Pressing play starts playback on the already prepared player and removes the
                // thumbnail overlay so the video surface shows.
                view?.findViewById<ImageView>(R.id.thumbnailPlayButton)?.onClick {
                    player?.playWhenReady = true
                    player?.playbackState
                    view?.findViewById<ConstraintLayout>(R.id.videoThumbnailLayout)?.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Asks the launcher to pin the checklist widget and then pushes the checklist layout to any
     * widgets already placed. It is reached only from the API 26+ branch in onViewCreated, which
     * is the level the pin API needs.
     */
    private fun openInstallWidgetDialog() {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val componentName = ComponentName(requireContext(), TaltazaAppWidgetProvider::class.java)
        val widgetIds = appWidgetManager.getAppWidgetIds(componentName)
        val remoteViews = RemoteViews(context?.packageName, R.layout.widget_checklist)

        if (appWidgetManager.isRequestPinAppWidgetSupported) {
            val myIntent = Intent(context, TaltazaAppWidgetProvider::class.java)
            myIntent.action = AppWidgetManager.ACTION_APPWIDGET_PICK
            // The success callback is a broadcast to the widget provider; FLAG_IMMUTABLE is added
            // from API 23, where the flag exists.
            val successCallback = PendingIntent.getBroadcast(context, 0, myIntent,  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            })

            // On launchers without pin support this whole block is skipped and the click does
            // nothing visible.
            appWidgetManager
                    .requestPinAppWidget(componentName, null, successCallback);
            appWidgetManager.updateAppWidget(widgetIds, remoteViews);
        }
    }

    private fun openPreferenceActivity() {
        val intent = Intent(requireContext(), ManagePreferencesActivity::class.java)
        startActivity(intent)
    }

    /**
     * Passes the URL, subtitle URL, current position, play state and volume so the full-screen
     * screen continues where the inline player is. It is started on the activity with the
     * ARG_FULL_SCREEN_VIDEO request code, so the result arrives at the activity, and
     * videoGoToForeGround takes the same three playback values back.
     */
    private fun openVideoFullScreen() {
        requireContext().graph.analyticsService.logAnalyticsEvent(requireContext(), "opened_video_welcome_message")
        val intent = Intent(requireContext(), FullScreenVideoActivity()::class.java)
        intent.putExtra(FullScreenVideoActivity.ARG_VIDEO_URI, course?.welcomeVideoUrl)
        intent.putExtra(FullScreenVideoActivity.ARG_SUBTITLE_URI, course?.welcomeVideoSubtitleUrl)
        intent.putExtra(FullScreenVideoActivity.ARG_MILLI_SECONDS_PLAYING, player?.currentPosition)
        intent.putExtra(FullScreenVideoActivity.ARG_IS_VIDEO_PLAYER_PLAYING, player?.playWhenReady)
        intent.putExtra(FullScreenVideoActivity.ARG_VIDEO_VOLUME, player?.volume)
        requireActivity().startActivityForResult(intent, FullScreenVideoActivity.ARG_FULL_SCREEN_VIDEO)
    }

    /**
     * Returns in-progress sections by descending progress, then not-started, then completed
     * sections; for example progresses [100, 0, 40, 80] become [80, 40, 0, 100]. Equal values keep
     * their input order because filter and sortedByDescending are stable. A value below 0 or above
     * 100 matches none of the three filters and does not appear in the result.
     */
    private fun orderHrFormSections(originalList: List<HrFormProgress>): MutableList<HrFormProgress> {
        //Already done: Nothing to do with others
        val completed = originalList.filter { it.progress == 100 }
        //Don't Progress: Nothing to do with others
        val notStarted = originalList.filter { it.progress == 0 }
        //Started: Order by highest progress first
        val inProgress = originalList.filter { it.progress > 0 && it.progress < 100 }
                .sortedByDescending { it.progress }.toMutableList()

        // Appending to the sorted in-progress list produces the final order without another sort.
        inProgress.addAll(notStarted)
        inProgress.addAll(completed)

        return inProgress
    }

    /**
     * Expects a player from initVideo and shows a toast and returns without one. Otherwise it
     * builds a progressive source, merged with a subtitle source when a subtitle URL exists,
     * prepares the player, registers the fragment as listener, binds the PlayerView's TextureView,
     * starts muted, and plays at once only when the course sets autoplay to true.
     */
    private fun prepareVideoPlayer(course: Course) {
        // Raised before anything else, so the first STATE_READY after this call runs the reveal in
        // onPlayerStateChanged.
        videoIsPreparing = true
        val uri = Uri.parse(course.welcomeVideoUrl)

        val player = this.player
        if (player == null) {
            activity?.let{
                Toast.makeText(it, "No video player available", Toast.LENGTH_LONG).show()
            }
            return
        }

        // The full-screen button hands the current position, play state and volume to
        // openVideoFullScreen.
        view?.findViewById<ImageView>(R.id.buttonWelcomeFullScreenVideo)?.setOnClickListener { openVideoFullScreen() }

        view?.findViewById<PlayerView>(R.id.fragmentVideo)?.requestFocus()
        // The playback controls hide after 2.5 seconds without interaction.
        view?.findViewById<PlayerView>(R.id.fragmentVideo)?.controllerShowTimeoutMs = 2500

        val bandwidthMeter = DefaultBandwidthMeter()

        // The user agent is built from the application name; the inline return inside let leaves
        // prepareVideoPlayer entirely when the context is gone.
        val dataSourceFactory = context?.let {
            DefaultDataSourceFactory(
                    it,Util.getUserAgent(it, getApplicationName(context ?: return)),
                    bandwidthMeter)
        }

        if (dataSourceFactory != null) {
            val videoSource = ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.Builder().setUri(uri).build())
            // The subtitle helper either returns the video source unchanged or a source merging
            // video and subtitles.
            player.setMediaSource(addSubtitleSourceIfExists(dataSourceFactory, videoSource, course.welcomeVideoSubtitleUrl))
        }

        player.prepare()
        // Registered on each fresh player, which is how onPlayerStateChanged and onPlayerError
        // receive events.
        player.addListener(this)
        player.addAnalyticsListener(this)

        player.clearVideoSurface()
        // The cast expects the PlayerView's surface view to be a TextureView, which depends on the
        // surface type set in the layout.
        val textureView = view?.findViewById<PlayerView>(R.id.fragmentVideo)?.videoSurfaceView as TextureView
        player.setVideoTextureView(textureView)
        player.seekTo(player.currentPosition + 1)
        player.repeatMode = Player.REPEAT_MODE_OFF
        // Starts muted; toggleVolume then switches between 0 and 0.8.
        player.volume = 0f

        view?.findViewById<PlayerView>(R.id.fragmentVideo)?.player = player
        // A null autoplay setting counts as false, so the video waits for the thumbnail play
        // button or the controls.
        player.playWhenReady = course.welcomeVideoAutoPlay ?: false
        view?.findViewById<ImageButton>(R.id.buttonVolumeWelcomeVideo)?.onClick {
            toggleVolume()
        }
    }

    /**
     * Saves the window index and position before releasing; with no player it does nothing.
     */
    private fun releasePlayer() {
        if (player!= null) {
            updateResumePosition()
            player?.release()
            player = null
            trackSelector = null
        }
    }

    /**
     * Observes the activity-level checklist data and then requests it for the stored course. With
     * the completed-items preference on, unchecked items go to the pending list and checked items
     * to the completed list; with it off, every item goes to the pending list and the completed
     * area is hidden. Every response, including an empty one, is also handed to userPrefs for the
     * home screen widget.
     */
    private fun setChecklistItems() {
        val course = userPrefs?.course ?: return

        view?.findViewById<RecyclerView>(R.id.checkListRecyclerView)?.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        view?.findViewById<RecyclerView>(R.id.checkListRecyclerView)?.adapter = checkListAdapter
        view?.findViewById<RecyclerView>(R.id.checkListRecyclerView)?.setHasFixedSize(true)
        view?.findViewById<RecyclerView>(R.id.checkListRecyclerView)?.isNestedScrollingEnabled = false

        mainViewModel.checkListItems.observeNonNull(viewLifecycleOwner) { checklistResponse ->
            if (checklistResponse.checklists.isNotEmpty()) {
                if(firstTimeChecklist) {
                    view?.findViewById<ConstraintLayout>(R.id.checkListContainer)?.apply {
                        visibility = View.VISIBLE
                    }
                    course.theme?.let {
                        view?.findViewById<ConstraintLayout>(R.id.checkListContainer)?.apply {
                            setBackgroundColor(it.getPrimaryColor(requireContext(),R.color.primary))
                        }
                        view?.findViewById<ConstraintLayout>(R.id.checkListContainer)?.apply {
                            // Alpha 50 out of 255 turns the primary color into a faint tint behind
                            // the checklist.
                            background?.alpha = 50
                        }
                    }
                    firstTimeChecklist = false
                }

                view?.findViewById<ThemingTextView>(R.id.checkList_header)?.apply {
                    // A server-provided title wins; otherwise the default checklist title string
                    // is used.
                    text =
                        if (checklistResponse.title != null)
                            checklistResponse.title
                        else getString(R.string.checklist_title)
                }
                val items = checklistResponse.checklists
                // Only an explicit true enables the split view; missing preferences count as off.
                val showCheckedItems = userPrefs?.managePreferences?.showCompletedChecklistItems == true

                if (showCheckedItems) {
                    // Split the items into pending and completed lists
                    checkListAdapter.subCats = checklistResponse.subCategories
                    // filter out every item that is checked
                    checkListAdapter.items = items.filter { !it.checked }
                    checkListAdapter.notifyDataChanged()

                    checkListAdapterCompleted.items = items.filter { it.checked }
                    checkListAdapterCompleted.subCats = checklistResponse.subCategories
                    checkListAdapterCompleted.notifyDataChanged()

                    // Completed items drive the first-time or returning popup, the label text,
                    // formatted with the completed count, and the collapse toggle; with none, the
                    // label is removed.
                    if (checkListAdapterCompleted.items.size > 0) {
                        shouldShowPopup()
                        view?.findViewById<ThemingTextView>(R.id.completedListLabel)?.apply {
                            text = String.format(getString(R.string.completed_items), checkListAdapterCompleted.items.size)
                        }
                        view?.findViewById<ConstraintLayout>(R.id.checkLabelContainer)?.visible(true)
                        handleCheckListCollapse()
                    } else
                        view?.findViewById<ConstraintLayout>(R.id.checkLabelContainer)?.gone(true)

                    // An empty pending list shows the "all completed" message instead of an empty
                    // list.
                    if (checkListAdapter.items.size <= 0) { // if there are no Pending items set All Completed Flash message
                        view?.findViewById<TextView>(R.id.allCheckListCompletedLabel)?.visibleOrGone(true)
                    } else
                        view?.findViewById<TextView>(R.id.allCheckListCompletedLabel)?.visibleOrGone(false)
                } else {
                    checkListAdapter.subCats = checklistResponse.subCategories
                    checkListAdapter.items = items
                    checkListAdapter.notifyDataChanged()
                    view?.findViewById<TextView>(R.id.allCheckListCompletedLabel)?.gone(true)
                    view?.findViewById<ConstraintLayout>(R.id.checkLabelContainer)?.gone(true)
                    view?.findViewById<RecyclerView>(R.id.checkListRecyclerViewCompleted)?.gone(true)
                }
            }

            userPrefs?.setWidgetChecklistItems(checklistResponse)
        }

        // The completed list gets its layout manager and adapter on every call, even when the
        // split view is off and it stays hidden.
        setChecklistItemsCompleted()
        mainViewModel.getCheckListItems(course.id)
    }

    /**
     * Binds the completed list to its adapter; its visibility is changed only by
     * setDropDownChecklist and setDropUpChecklist.
     */
    private fun setChecklistItemsCompleted() {
        view?.findViewById<RecyclerView>(R.id.checkListRecyclerViewCompleted)?.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        view?.findViewById<RecyclerView>(R.id.checkListRecyclerViewCompleted)?.adapter = checkListAdapterCompleted
        view?.findViewById<RecyclerView>(R.id.checkListRecyclerViewCompleted)?.setHasFixedSize(true)
        view?.findViewById<RecyclerView>(R.id.checkListRecyclerViewCompleted)?.isNestedScrollingEnabled = false
    }

    /**
     * Wires the unfinished-stories block: the loading flag toggles a loader, and the loaded list
     * picks the layout. An empty list hides the section, one or two stories show it without the
     * spacer, and three or more show it with the spacer, which opens the journey screen through
     * the host activity. allStoriesFinished switches the title text.
     */
    private fun setContinueYourStoriesSection() {
        val course = userPrefs?.course ?: return
        view?.findViewById<ConstraintLayout>(R.id.continueStorySpacerLayout)?.onClick {
            listener?.openSJourneyScreen()
        }
        view?.findViewById<RecyclerView>(R.id.continueStoriesRecyclerView)?.apply {
            layoutManager = WrapContentLinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
            adapter = yourStoriesAdapter
            setHasFixedSize(true)
            isNestedScrollingEnabled = false
        }

        viewModel.loadingYourStories.observeNonNull(viewLifecycleOwner, { it ->
            if (it) {
                view?.findViewById<LottieView>(R.id.continueStoriesLoader)?.apply { visibility = View.VISIBLE }
            } else {
                view?.findViewById<LottieView>(R.id.continueStoriesLoader)?.apply { visibility = View.GONE }
                // After loading finishes, the shared animate helper runs on the background's
                // alpha.
                animate(requireContext(), view?.findViewById<View>(R.id.continueYourStoriesLayoutBackground), 1f, 0.75f, 1_500f, DynamicAnimation.ALPHA).start()
            }
        })

        viewModel.unfinishedStories.observe(viewLifecycleOwner, { it ->
            it?.let { stories ->
                yourStoriesAdapter.items = stories
                // The whole list is rebound, since the adapter gets a fresh list each time.
                yourStoriesAdapter.notifyDataSetChanged()
                when {
                    stories.isEmpty() -> {
                        view?.findViewById<ConstraintLayout>(R.id.continueYourStoriesSection)?.apply { visibility = View.GONE }
                    }
                    stories.size < 3 -> {
                        view?.findViewById<ConstraintLayout>(R.id.continueYourStoriesSection)?.apply { visibility = View.VISIBLE }
                        view?.findViewById<ConstraintLayout>(R.id.continueStorySpacerLayout)?.apply { visibility = View.GONE }
                    }
                    else -> {
                        view?.findViewById<ConstraintLayout>(R.id.continueYourStoriesSection)?.apply { visibility = View.VISIBLE }
                        view?.findViewById<ConstraintLayout>(R.id.continueStorySpacerLayout)?.apply { visibility = View.VISIBLE }
                    }
                }
            }
        })

        viewModel.allStoriesFinished.observeNonNull(viewLifecycleOwner, { done ->
            view?.findViewById<ThemingTextView>(R.id.continue_stories_title)!!.setTypeface(null, Typeface.BOLD)
            view?.findViewById<ThemingTextView>(R.id.continue_stories_title)!!.apply {
                text = if (done) getString(R.string.your_stories_finished) else getString(R.string.your_stories_unfinished)
            }
        })

        // The request is made after the observers are attached, so its result reaches them.
        viewModel.getUnfinishedStories(course.id)
    }

    /**
     * Shows days, hours and minutes until the first work day when the helper returns a value and
     * the dashboard type is not None; otherwise it hides the block. The block is forced left to
     * right so the three numbers keep their order in right-to-left languages. A 20-second timer
     * recomputes the values from the date on each tick rather than from millisUntilFinished, and
     * hides the block when the full remaining time has passed.
     */
    private fun setCountdown() {
        // Reads the course field, which setProgressGauge refreshes just before this method in
        // setupElementsThatCouldNeedUpdate; calling setCountdown first would test a stale or null
        // course.
        val daysMinutesAndHoursLeft = getDaysMinutesAndHoursLeft(course?.firstDayOfWorkForUser)
        if (daysMinutesAndHoursLeft != null && course?.dashboardType != Course.DashboardType.None) {
            val course = userPrefs?.course ?: return

            course.theme?.let { tenantTheme ->
                val contrastColor = tenantTheme.getContrastColor(requireContext(), R.color.contrast)
                // The block's background drawable is tinted with the theme's contrast color, and
                // each child gets the contrast-of-contrast color, as text color for labels and as
                // background for other views.
                view?.findViewById<ConstraintLayout>(R.id.daysLeftJourneyLayout)!!.background.setColorFilter(contrastColor, PorterDuff.Mode.SRC_IN)
                val contrastContrastColor = course.theme.getContrastContrastColor(
                    requireContext(), R.color.black70
                )
                val childCount = view?.findViewById<ConstraintLayout>(R.id.daysLeftJourneyLayout)!!.childCount
                (0..childCount).forEach {
                    val child = view?.findViewById<ConstraintLayout>(R.id.daysLeftJourneyLayout)!!.getChildAt(it)
                    if (child is TextView) {
                        child.setTextColor(contrastContrastColor)
                    } else {
                        child?.setBackgroundColor(contrastContrastColor)
                    }
                }
            }
            view?.findViewById<ConstraintLayout>(R.id.daysLeftJourneyLayout)?.visibility = View.VISIBLE
            view?.findViewById<ConstraintLayout>(R.id.daysLeftJourneyLayout)?.layoutDirection = View.LAYOUT_DIRECTION_LTR
            view?.findViewById<TextView>(R.id.numberOfDaysLeft)?.text = daysMinutesAndHoursLeft.days.toString()
            view?.findViewById<TextView>(R.id.numberOfHoursLeft)?.text = daysMinutesAndHoursLeft.hours.toString()
            view?.findViewById<TextView>(R.id.numberOfMinutesLeft)?.text = daysMinutesAndHoursLeft.minutes.toString()
            view?.findViewById<ConstraintLayout>(R.id.daysLeftJourneyLayout)?.apply {
                // The screen reader text fills the [days], [hours] and [minutes] placeholders of
                // the string resource.
                contentDescription = getString(R.string.accessibility_journey_countdown)
                        .replace("[days]", daysMinutesAndHoursLeft.days.toString())
                        .replace("[hours]", daysMinutesAndHoursLeft.hours.toString())
                        .replace("[minutes]", daysMinutesAndHoursLeft.minutes.toString())
            }
            // Any timer from an earlier call is stopped before the new one is created.
            countDownTimer?.cancel()
            // Total duration is the remaining time, so onFinish fires at the first work day; ticks
            // every 20 seconds keep the minute value current to within 20 seconds.
            countDownTimer = object : CountDownTimer(daysMinutesAndHoursLeft.totalMillis, 20_000L) {
                override fun onFinish() {
                    view?.findViewById<ConstraintLayout>(R.id.daysLeftJourneyLayout)?.visibility = View.GONE
                }

                override fun onTick(millisUntilFinished: Long) {
                    val daysLeft = getDaysMinutesAndHoursLeft(course.firstDayOfWorkForUser)
                    daysLeft?.let {
                        view?.findViewById<TextView>(R.id.numberOfDaysLeft)?.text = it.days.toString()
                        view?.findViewById<TextView>(R.id.numberOfHoursLeft)?.text = it.hours.toString()
                        view?.findViewById<TextView>(R.id.numberOfMinutesLeft)?.text = it.minutes.toString()
                    }
                }
            }
            countDownTimer?.start()

            // Off-boarding courses count down to the last day, so the caption is swapped.
            if (course.dashboardType == Course.DashboardType.OffBoarding) {
                view?.findViewById<TextView>(R.id.countdownText)?.text = getString(R.string.counter_last_day_message)
            }
        } else {
            if (view?.findViewById<ConstraintLayout>(R.id.daysLeftJourneyLayout)?.visibility == View.VISIBLE)
                view?.findViewById<ConstraintLayout>(R.id.daysLeftJourneyLayout)?.visibility = View.GONE
        }
    }

    /**
     * Expands the completed list, flips the arrow to point up and re-applies the theme tint to the
     * arrow.
     */
    private fun setDropDownChecklist() {
        view?.findViewById<View>(R.id.checkListRecyclerViewCompleted)!!.visible()
        view?.findViewById<ImageView>(R.id.iconArrowCompletedList)?.apply {
            setImageResource(R.drawable.arrow_drop_up)
        }
        setIconTheme()
    }

    /**
     * Collapses the completed list, flips the arrow to point down and re-applies the theme tint to
     * the arrow.
     */
    private fun setDropUpChecklist() {
        view?.findViewById<View>(R.id.checkListRecyclerViewCompleted)!!.gone()
        view?.findViewById<ImageView>(R.id.iconArrowCompletedList)?.apply {
            setImageResource(R.drawable.arrow_drop_down)
        }
        setIconTheme()
    }

    /**
     * Observes the followers list and then requests it; a non-empty list fills the names line, the
     * avatar row and the expandable list, and an empty one hides the whole block.
     */
    private fun setFollowers() {
        viewModel.followers.observeNonNull(viewLifecycleOwner, { followers ->
            if (followers.isNotEmpty()) {
                view?.findViewById<TextView>(R.id.followersSubHeader)?.text = extractFollowersNames(followers)
                loadFollowersPictures(followers)
                setFollowersExpandedView(followers)
                view?.findViewById<ConstraintLayout>(R.id.followersContainer)?.visibility = View.VISIBLE
            } else {
                view?.findViewById<ConstraintLayout>(R.id.followersContainer)?.visibility = View.GONE
            }

        })
        viewModel.getFollowers()
    }

    /**
     * Sets the container click that expands or collapses the row and rebinds the full followers
     * list, which stays hidden until expanded.
     */
    private fun setFollowersExpandedView(followers: List<User>) {
        view?.findViewById<ConstraintLayout>(R.id.followersContainer)?.setOnClickListener {
            onFollowersContainerClick()
        }

        view?.findViewById<RecyclerView>(R.id.followersList)?.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        view?.findViewById<RecyclerView>(R.id.followersList)?.adapter = followersAdapter
        view?.findViewById<RecyclerView>(R.id.followersList)?.setHasFixedSize(true)
        view?.findViewById<RecyclerView>(R.id.followersList)?.isNestedScrollingEnabled = false
        followersAdapter.items = followers
        followersAdapter.notifyDataSetChanged()
    }

    /**
     * Toggles the followers row with a 200 ms transition. When expanding, each avatar's start is
     * attached to the container's end and the sub-header's end to the container's start, pushing
     * both past the edges while the full list appears. When collapsing, each avatar is attached
     * end to end to the next one with a 16 dp margin, follower3 to the arrow, and the sub-header
     * back at the start. The arrow rotates between 0 and 90 degrees.
     */
    private fun onFollowersContainerClick() {
        val autoTransition = AutoTransition()
        autoTransition.duration = 200
        autoTransition.interpolator = AccelerateDecelerateInterpolator()
        TransitionManager.beginDelayedTransition(view?.findViewById<ViewGroup>(R.id.followersContainer), autoTransition)

        val set = ConstraintSet()
        set.clone(view?.findViewById<ConstraintLayout>(R.id.followersContainer))

        (1..3).forEach { num ->
            val image = view?.findViewById<ConstraintLayout>(R.id.followersContainer)!!.findViewById<AppCompatImageView>(resources.getIdentifier(
                    "follower$num", "id", activity?.packageName
            ))
            if (image != null) {
                if (isFollowersListExpanded) {
                    set.clear(image.id, ConstraintSet.START)
                    if (num < 3) {
                        val imageNextFollower = view?.findViewById<ConstraintLayout>(R.id.followersContainer)!!.findViewById<AppCompatImageView>(resources.getIdentifier(
                                "follower${num + 1}", "id", activity?.packageName
                        ))
                        if (imageNextFollower != null) {
                            set.connect(image.id, ConstraintSet.END, imageNextFollower.id, ConstraintSet.END)
                            set.setMargin(image.id, ConstraintSet.END, 16.getDpiTopx())
                        }
                    } else {
                        view?.findViewById<ConstraintLayout>(R.id.followersContainer)!!.findViewById<AppCompatImageView>(R.id.followersArrow)?.let {
                            set.connect(image.id, ConstraintSet.END, it.id, ConstraintSet.START)
                        }
                    }
                } else {
                    set.clear(image.id, ConstraintSet.END)
                    // Anchoring the image's start to the parent's end places it beyond the
                    // container's end edge.
                    set.connect(image.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.END)
                }
            }

            if (num >= 3) {
                if (isFollowersListExpanded) {
                    set.clear(view?.findViewById<TextView>(R.id.followersSubHeader)!!.id, ConstraintSet.END)
                    set.connect(view?.findViewById<TextView>(R.id.followersSubHeader)!!.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
                    set.setMargin(view?.findViewById<TextView>(R.id.followersSubHeader)!!.id, ConstraintSet.START, 16.getDpiTopx())
                } else {
                    set.clear(view?.findViewById<TextView>(R.id.followersSubHeader)!!.id, ConstraintSet.START)
                    set.connect(view?.findViewById<TextView>(R.id.followersSubHeader)!!.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.START)
                }
                val rotate = if (isFollowersListExpanded) RotateAnimation(90f, 0f) else RotateAnimation(0f, 90f)
                rotate.duration = 100
                // fillAfter keeps the arrow at its final angle after the 100 ms rotation ends.
                rotate.fillAfter = true
                view?.findViewById<AppCompatImageView>(R.id.followersArrow)!!.animation = rotate

                set.applyTo(view?.findViewById(R.id.followersContainer))
                if (isFollowersListExpanded) {
                    view?.findViewById<RecyclerView>(R.id.followersList)?.visibility = View.GONE
                } else {
                    view?.findViewById<RecyclerView>(R.id.followersList)?.visibility = View.VISIBLE
                    // Only expanding is logged to analytics.
                    requireContext().graph.analyticsService.logAnalyticsEvent(requireContext(), "press_arrow_to_expand_new_hire")
                }
                isFollowersListExpanded = !isFollowersListExpanded
                return
            }
        }
    }

    /**
     * Shows the HR form block when the view model reports a form. The set-up runs only while the
     * block is still gone, so repeated true values do not rebind it; false hides it and tells the
     * view model to clean up. Section progress is re-ordered by orderHrFormSections on every
     * update. The observers are attached before the stored-course check, so they exist even when
     * no load request is made.
     */
    private fun setHrForm() {
        viewModel.hrFormAvailable.observeNonNull(viewLifecycleOwner) { hrFormAvailable ->
            if (hrFormAvailable) {
                if (view?.findViewById<ConstraintLayout>(R.id.continueHrFormLayout)?.visibility == View.GONE) {
                    view?.findViewById<ThemingTextView>(R.id.hrFormSectionTitle)!!.setTypeface(null, Typeface.BOLD)
                    setupHrFormRecyclerView()
                    view?.findViewById<ConstraintLayout>(R.id.continueHrFormLayout)?.visibility = View.VISIBLE
                    view?.findViewById<ConstraintLayout>(R.id.continueHrFormLayout)?.setOnClickListener {
                        startActivity(Intent(requireContext(), HrFormActivity::class.java))
                    }
                    // Uses the course field, so the divider lines are tinted only once
                    // setProgressGauge has stored a themed course; alpha 25 keeps them faint.
                    course?.theme?.let {
                        context?.let {
                                context -> view?.findViewById<View>(R.id.grayLine)?.apply {
                                    setBackgroundColor(it.getPrimaryColor(context, R.color.primary))
                                }
                                view?.findViewById<View>(R.id.grayLine)?.apply {
                                    background?.alpha = 25
                                }
                                view?.findViewById<View>(R.id.grayLine1)?.apply {
                                    setBackgroundColor(it.getPrimaryColor(context, R.color.primary))
                                }
                                view?.findViewById<View>(R.id.grayLine1)?.apply {
                                    background?.alpha = 25
                                }
                        }

                    }
                }
            } else {
                view?.findViewById<ConstraintLayout>(R.id.continueHrFormLayout)?.visibility = View.GONE
                // Runs on every false emission, not only when the block was visible.
                viewModel.checkInHrFormNeedsToBeDeleted()
            }
        }

        viewModel.hrFormProgress.observeNonNull(viewLifecycleOwner) {
            hrFormSectionsAdapter.items = orderHrFormSections(it)
            hrFormSectionsAdapter.notifyDataSetChanged()
        }

        val course = userPrefs?.course ?: return
        viewModel.getHRForm(course.id)
    }

    /**
     * Tints the completed-list arrow with the theme's primary color; without a stored course or
     * theme the arrow keeps its current color.
     */
    private fun setIconTheme() {
        val course = userPrefs?.course ?: return
        course.theme?.let{
            context?.let {
                context ->
                    view?.findViewById<ImageView>(R.id.iconArrowCompletedList)?.apply {
                        setColorFilter(it.getPrimaryColor(context, R.color.primary), PorterDuff.Mode.SRC_IN)
                    }
                }
            }

    }

    /**
     * The leaderboard shows only when the course enables it and there is at least one entry;
     * otherwise it becomes INVISIBLE, which keeps its space in the layout. When the course has no
     * leaderboard data the adapter keeps whatever items it held before. Click handlers are set in
     * every case.
     */
    private fun setLeaderBoard() {
        val course = userPrefs?.course ?: return
        if (course.showLeaderBoard == true) {
            view?.findViewById<ThemingTextView>(R.id.leaderBoardTitle)?.setTypeface(null, Typeface.BOLD)
            view?.findViewById<RecyclerView>(R.id.checkInLeaderBoardList)?.apply {
                layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
                adapter = leaderBoardAdapter
                setHasFixedSize(true)
                isNestedScrollingEnabled = false
            }
            course.dashBoardLeaderBoard?.let {
                leaderBoardAdapter.items = it
                leaderBoardAdapter.notifyDataSetChanged()
            }
            if (leaderBoardAdapter.items.isNullOrEmpty()
            ) {
                setLeaderBoardVisibility(View.INVISIBLE)
            } else {
                setLeaderBoardVisibility(View.VISIBLE)
            }
        } else {
            setLeaderBoardVisibility(View.INVISIBLE)
        }
        view?.findViewById<ConstraintLayout>(R.id.leaderBoard)?.onClick { goToLeaderBoard() }
        view?.findViewById<ThemingTextView>(R.id.leaderBoardSeeMore)?.onClick { goToLeaderBoard() }
    }

    /**
     * Applies the same visibility to the leaderboard card and its "see more" label; both views
     * must exist in the layout.
     */
    private fun setLeaderBoardVisibility(visible: Int) {
        view?.findViewById<ConstraintLayout>(R.id.leaderBoard)!!.visibility = visible
        view?.findViewById<ThemingTextView>(R.id.leaderBoardSeeMore)!!.visibility = visible
    }

    /**
     * Draws the overall progress on the arc gauge. updatedProgress, when given, overrides the
     * stored course's value; 30 or more hands off to the survey helper, and values above 100 are
     * clamped. The gauge animates from oldProgress to the new value after a 1.8-second delay, for
     * 10 ms per percent, so reaching 75 takes 750 ms, and it jumps without animation when the
     * target is 0 or unchanged. Colors use the theme's contrast color below 100 and the checkmark
     * color at 100.
     */
    private fun setProgressGauge(updatedProgress: Int? = null) {
        view?.findViewById<ScArcGauge>(R.id.gaugeScore)?.findFeature("ScGauge_Base")?.painter?.strokeCap = Paint.Cap.ROUND
        view?.findViewById<ScArcGauge>(R.id.gaugeScore)?.findFeature("ScGauge_Progress")?.painter?.strokeCap = Paint.Cap.ROUND
        // Refreshes the course field that the countdown, video, popup and retry code read.
        course = userPrefs?.course
        if (isAdded) {
            course?.let { course ->
                var userProgress = updatedProgress ?: course.userProgress

                if (userProgress >= 30) {
                    // Reached on every gauge update at or above 30; whether a survey is actually
                    // shown is left to startSurvey.
                    activity?.let { startSurvey(it, userPrefs) }
                }

                if (userProgress > 100) {
                    userProgress = 100
                }

                if (view?.findViewById<ConstraintLayout>(R.id.gaugesLayout)?.visibility == View.INVISIBLE) {
                    view?.findViewById<ConstraintLayout>(R.id.gaugesLayout)?.visibility = View.VISIBLE
                }

                // theme color while in progress, checkmark color once complete
                val colorProgress = if (userProgress != 100) {
                    this.course?.theme?.getPureContrastTextColor(requireContext(), R.color.contrastOnWhite)
                } else {
                    ContextCompat.getColor(requireContext(), R.color.checkmark)
                }
                // Without a theme below 100 the color is null and the gauge keeps its previous
                // colors; the track uses the same color at alpha 64.
                colorProgress?.let { color ->
                    val gauge = view?.findViewById<ScArcGauge>(R.id.gaugeScore)
                    gauge?.apply {
                        pointersColors = intArrayOf(color)
                        progressColors = intArrayOf(color)
                        strokeColors = intArrayOf(adjustAlpha(color, 64))
                    }
                }

                // set up value animator
                val animator = ValueAnimator.ofInt(if (oldProgress == 0) 0 else oldProgress, userProgress)
                animator.duration =
                    if (userProgress == 0 || oldProgress == userProgress) 0 else (userProgress * 1000 / 100).toLong()
                animator.addUpdateListener {
                    val value = it.animatedValue as Int
                    view?.findViewById<TextView>(R.id.progressPercentage)?.text = "$value%"
                    view?.findViewById<ScArcGauge>(R.id.gaugeScore)?.highValue = value.toFloat()
                }

                this.course?.let { course ->
                    course.theme?.let { theme ->
                        view?.findViewById<View>(R.id.gaugesLayoutBackground)?.apply {
                            setBackgroundColor(theme.getPrimaryColor(requireContext(), R.color.primary))
                        }
                        view?.findViewById<View>(R.id.gaugesLayoutBackground)?.apply {
                            background?.alpha = 25
                        }
                    }
                }

                // The attachment check repeats inside the delayed block because the fragment may
                // be detached during the 1.8-second wait.
                runDelayedOnUiThread(1_800) {
                    if (isAdded) {
                        animator.start()
                        animate(requireContext(), view?.findViewById<View>(R.id.gaugesLayoutBackground), 1f, 0.75f, 200f, DynamicAnimation.ALPHA).start()
                    }
                }

                // The description and oldProgress use the stored course's progress, not
                // updatedProgress, so after an update the next animation starts from the stored
                // value.
                view?.findViewById<ConstraintLayout>(R.id.gaugesLayout)?.contentDescription = getString(R.string.accessibility_journey_percentage)
                        .replace("[#]", course.userProgress.toString())
                oldProgress = course.userProgress
            }
        }
    }

    /**
     * Binds the HR form sections list; called only from setHrForm when the block is first shown.
     */
    private fun setupHrFormRecyclerView() {

        view?.findViewById<RecyclerView>(R.id.hrFormSectionsRecyclerView)?.apply {
            layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
            adapter = hrFormSectionsAdapter
            setHasFixedSize(true)
            isNestedScrollingEnabled = false
        }
    }
    /**
     * Volume exactly 0 shows the muted icon; without a player the comparison is false and the
     * volume-up icon is shown.
     */
    private fun setVolumeIcons() {
        if (player?.volume == 0f) {
            view?.findViewById<ImageButton>(R.id.buttonVolumeWelcomeVideo)?.setImageResource(R.drawable.ic_volume_off)
        } else {
            view?.findViewById<ImageButton>(R.id.buttonVolumeWelcomeVideo)?.setImageResource(R.drawable.ic_volume_up)
        }
    }

    /**
     * Needs both a stored course and user. The header image prefers the welcome image, then the
     * course background, and is hidden when neither exists. The title depends on the dashboard
     * type and is left unchanged for other types. The welcome text is rendered as HTML at 15 dp,
     * and a welcome video URL starts the loader, thumbnail and player set-up in that order.
     */
    private fun setWelcomeInformation() {
        val course = userPrefs?.course ?: return
        val user = userPrefs?.user ?: return

        val bgUrl = when {
            course.welcomeImageUrl != null -> course.welcomeImageUrl
            course.backgroundUrl != null -> course.backgroundUrl
            else -> null
        }

        if (bgUrl != null) {
            Glide.with(requireContext())
                    .load(GlideUrlWithQueryParameter(bgUrl))
                    .apply(RequestOptions().centerCrop().placeholder(R.drawable.placeholder_image))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(view?.findViewById<ImageView>(R.id.welcomeImage)!!)
        } else {
            view?.findViewById<ImageView>(R.id.welcomeImage)?.visibility = View.GONE
        }

        val firstName = user.firstName
        view?.findViewById<ThemingTextView>(R.id.welcome_title)?.setTypeface(null, Typeface.BOLD)
        if (course.dashboardType == Course.DashboardType.OffBoarding) {
            val welcomeTitleText = "${getString(R.string.thank_you)} $firstName!"
            // The title is written only when it differs, avoiding a relayout when the course emits
            // again.
            if (view?.findViewById<ThemingTextView>(R.id.welcome_title)?.text != welcomeTitleText)
                view?.findViewById<ThemingTextView>(R.id.welcome_title)?.text = welcomeTitleText
        } else if (course.dashboardType == Course.DashboardType.Boarding) {
            val welcomeBackText = "${getString(R.string.checkin_welcome)} $firstName!"
            if (view?.findViewById<ThemingTextView>(R.id.welcome_title)?.text != welcomeBackText)
                view?.findViewById<ThemingTextView>(R.id.welcome_title)?.text = welcomeBackText
        }

        if (course.welcomeText == null) {
            view?.findViewById<ThemingTextView>(R.id.welcome_text)?.visibility = View.GONE
        } else {
            view?.findViewById<TextView>(R.id.welcome_text)?.setTextSize(
                TypedValue.COMPLEX_UNIT_DIP,
                15f
            )
            view?.findViewById<ThemingTextView>(R.id.welcome_text)!!.setHtmlText(
                   course.welcomeText
            )

            var buttonToggleText = view?.findViewById<View>(R.id.button_toggle)
            var  readMoreIcon = view?.findViewById<View>(R.id.readMoreIcon)

            // The read-more toggle and icon appear only when the last laid-out line is ellipsized,
            // which depends on the line limit and ellipsize set in the layout; the check must wait
            // until measurement because the layout is null before that.
            view?.findViewById<ThemingTextView>(R.id.welcome_text)?.afterMeasured {
                // offer "read more" only when the welcome text is cut off
                val textLayout = view?.findViewById<ThemingTextView>(R.id.welcome_text)?.layout
                val isTextCut = textLayout != null && textLayout.lineCount > 0 &&
                        textLayout.getEllipsisCount(textLayout.lineCount - 1) > 0
                buttonToggleText?.visibility = if (isTextCut) View.VISIBLE else View.GONE
                readMoreIcon?.visibility = if (isTextCut) View.VISIBLE else View.GONE
            }
        }

        if (course.welcomeVideoUrl == null) {
            view?.findViewById<PlayerView>(R.id.fragmentVideo)?.visibility = View.GONE
        } else {
            view?.findViewById<LottieView>(R.id.loaderWelcomeVideo)?.visibility = View.VISIBLE
            loadVideoThumbnail(course)
            // initVideo must run before prepareVideoPlayer, which returns with a toast when no
            // player exists.
            initVideo()
            prepareVideoPlayer(course)
        }

        // Delayed by 1.2 seconds and re-checked for attachment, since the fragment can be gone by
        // then.
        runDelayed(1_200) {
            if (isAdded) {
                animate(
                    requireContext(),
                    view?.findViewById<View>(R.id.welcome_title),
                    1f,
                    1f,
                    1_500f,
                    DynamicAnimation.ALPHA
                ).start()
                animate(
                    requireContext(),
                    view?.findViewById<View>(R.id.welcome_text),
                    1f,
                    1f,
                    200f,
                    DynamicAnimation.ALPHA
                ).start()
            }
        }
    }

    /**
     * Rebuilds every section from the stored course on each course emission. setProgressGauge must
     * stay before setCountdown because it refreshes the course field that setCountdown reads; the
     * HR form is set up only when the organization enables HR forms.
     */
    private fun setupElementsThatCouldNeedUpdate() {
        setWelcomeInformation()
        setContinueYourStoriesSection()
        setProgressGauge()
        setCountdown()
        setChecklistItems()
        setFollowers()
        if (userPrefs?.organization?.showHrForms == true) {
            setHrForm()
        }
        setLeaderBoard()
    }

    /**
     * Shows a popup only while the user's flag asks for it: exactly one completed item gets the
     * first-time text, more than one the returning-user text, and zero shows nothing.
     */
    private fun shouldShowPopup() {
        if (userPrefs?.user?.showCheckListInfoPopup == true) {
            val titleText: String
            val bodyText: String

            if (checkListAdapterCompleted.items.size == 1) {
                titleText = resources.getString(R.string.nice_work)
                bodyText = resources.getString(R.string.checklist_completed_first_time_content)
            } else if (checkListAdapterCompleted.items.size > 1) {
                titleText = resources.getString(R.string.welcome_back)
                bodyText = resources.getString(R.string.checklist_popup_content_existing_user)
            } else {
                return
            }

            showCheckListPopUp(titleText, bodyText)
        }
    }

    /**
     * Inflates the checklist info dialog with 20-pixel side spacing and a transparent window
     * background, so only the layout's own shape is drawn. Touches outside do not close it. Both
     * buttons mark the popup as seen for the course field's id when it is set, and the preferences
     * button also opens the preferences screen.
     */
    private fun showCheckListPopUp(titleText: String, bodyText: String) {
        if (isPopUpShowing) return

        val activity = activity ?: return

        val builder = AlertDialog.Builder(activity)
        val view = (LayoutInflater.from(activity))
            .inflate(R.layout.popup_checklist_items, null)

        builder.setView(view, 20, 0, 20, 0)
        val continueButton = view.findViewById<AppCompatButton>(R.id.continueButton)
        val managePreferenceButton =
            view.findViewById<AppCompatButton>(R.id.managePreferenceButton)
        val title = view.findViewById<TextView>(R.id.titleChecklist)
        val body = view.findViewById<TextView>(R.id.checkListContent)

        title.text = titleText
        body.text = bodyText

        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(false)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        continueButton?.setOnClickListener {
            dialog.dismiss()
            isPopUpShowing = false
            course?.id?.let {
                viewModel.checkListInfoPopupSeen(it)
            }
        }
        managePreferenceButton?.setOnClickListener {
            isPopUpShowing = false
            course?.id?.let {
                viewModel.checkListInfoPopupSeen(it)
            }
            openPreferenceActivity()
            dialog.dismiss()
        }
        // The flag is raised right before showing, so a second call during the same display
        // returns at the guard.
        if (!dialog.isShowing) {
            isPopUpShowing = true
            dialog.show()
        }
    }

    /**
     * Any positive volume mutes; zero or a missing player sets 0.8, which on a missing player does
     * nothing, and the icon is refreshed either way.
     */
    private fun toggleVolume() {
        if ((player?.volume ?: 0f) > 0f) {
            player?.volume = 0f
        } else {
            player?.volume = 0.8f
        }
        setVolumeIcons()
    }

    /**
     * Sends an explicit broadcast to the widget provider with its refresh action, which replaces
     * the update action passed to the constructor; naming the component makes it reach the
     * provider directly.
     */
    private fun updateChecklistWidget(context: Context) {
        val updateIntent =  Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        updateIntent.action = TaltazaAppWidgetProvider.CHECKLIST_REFRESH
        updateIntent.component = ComponentName(context, TaltazaAppWidgetProvider::class.java)
        context.sendBroadcast(updateIntent)
    }


    /**
     * A missing player leaves both values at 0; negative positions are clamped to 0.
     */
    private fun updateResumePosition() {
        resumeWindow = player?.currentWindowIndex ?: 0
        resumePosition = Math.max(0L, player?.contentPosition ?: 0L)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The host must be MainActivity; any other activity makes this cast throw a
        // ClassCastException.
        listener = requireActivity() as MainActivity
    }


    /**
     * The AnalyticsListener callbacks from here on, and their Player.EventListener counterparts,
     * are empty bodies; only the event-listener versions of onPlayerError and onPlayerStateChanged
     * act.
     */
    override fun onAudioAttributesChanged(eventTime: AnalyticsListener.EventTime, audioAttributes: com.google.android.exoplayer2.audio.AudioAttributes) {

    }


    override fun onAudioCodecError(eventTime: AnalyticsListener.EventTime, audioCodecError: java.lang.Exception) {

    }

    override fun onAudioDecoderInitialized(eventTime: AnalyticsListener.EventTime, decoderName: String, initializationDurationMs: Long) {

    }

    override fun onAudioDecoderInitialized(eventTime: AnalyticsListener.EventTime, decoderName: String, initializedTimestampMs: Long, initializationDurationMs: Long) {

    }

    override fun onAudioDecoderReleased(eventTime: AnalyticsListener.EventTime, decoderName: String) {

    }

    override fun onAudioDisabled(eventTime: AnalyticsListener.EventTime, decoderCounters: DecoderCounters) {

    }

    override fun onAudioEnabled(eventTime: AnalyticsListener.EventTime, decoderCounters: DecoderCounters) {

    }

    override fun onAudioInputFormatChanged(eventTime: AnalyticsListener.EventTime, format: Format) {

    }

    override fun onAudioInputFormatChanged(eventTime: AnalyticsListener.EventTime, format: Format, decoderReuseEvaluation: DecoderReuseEvaluation?) {

    }

    override fun onAudioPositionAdvancing(eventTime: AnalyticsListener.EventTime, playoutStartSystemTimeMs: Long) {

    }

    override fun onAudioSessionIdChanged(eventTime: AnalyticsListener.EventTime, audioSessionId: Int) {

    }

    override fun onAudioSinkError(eventTime: AnalyticsListener.EventTime, audioSinkError: Exception) {

    }

    override fun onAudioUnderrun(eventTime: AnalyticsListener.EventTime, bufferSize: Int, bufferSizeMs: Long, elapsedSinceLastFeedMs: Long) {

    }

    override fun onBandwidthEstimate(eventTime: AnalyticsListener.EventTime, totalLoadTimeMs: Int, totalBytesLoaded: Long, bitrateEstimate: Long) {

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated without attaching; the fragment manager adds the view to the container.
        return inflater.inflate(R.layout.fragment_check_in, container, false)
    }

    override fun onDecoderDisabled(eventTime: AnalyticsListener.EventTime, trackType: Int, decoderCounters: DecoderCounters) {

    }

    override fun onDecoderEnabled(eventTime: AnalyticsListener.EventTime, trackType: Int, decoderCounters: DecoderCounters) {

    }

    override fun onDecoderInitialized(eventTime: AnalyticsListener.EventTime, trackType: Int, decoderName: String, initializationDurationMs: Long) {

    }

    override fun onDecoderInputFormatChanged(eventTime: AnalyticsListener.EventTime, trackType: Int, format: Format) {

    }

    /**
     * The player is released only when the fragment itself is destroyed; onPause and onStop just
     * pause it.
     */
    override fun onDestroy() {
        super.onDestroy()
        releasePlayer()
    }

    override fun onDownstreamFormatChanged(eventTime: AnalyticsListener.EventTime, mediaLoadData: MediaLoadData) {

    }

    override fun onDrmKeysLoaded(eventTime: AnalyticsListener.EventTime) {

    }

    override fun onDrmKeysRemoved(eventTime: AnalyticsListener.EventTime) {

    }

    override fun onDrmKeysRestored(eventTime: AnalyticsListener.EventTime) {

    }

    override fun onDrmSessionAcquired(eventTime: AnalyticsListener.EventTime) {

    }

    override fun onDrmSessionAcquired(eventTime: AnalyticsListener.EventTime, state: Int) {

    }

    override fun onDrmSessionManagerError(eventTime: AnalyticsListener.EventTime, error: Exception) {

    }

    override fun onDrmSessionReleased(eventTime: AnalyticsListener.EventTime) {

    }

    override fun onDroppedVideoFrames(eventTime: AnalyticsListener.EventTime, droppedFrames: Int, elapsedMs: Long) {

    }

    override fun onEvents(player: Player, events: AnalyticsListener.Events) {

    }

    override fun onIsLoadingChanged(eventTime: AnalyticsListener.EventTime, isLoading: Boolean) {

    }

    override fun onIsPlayingChanged(eventTime: AnalyticsListener.EventTime, isPlaying: Boolean) {

    }

    override fun onLoadCanceled(eventTime: AnalyticsListener.EventTime, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData) {

    }

    override fun onLoadCompleted(eventTime: AnalyticsListener.EventTime, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData) {

    }

    override fun onLoadError(eventTime: AnalyticsListener.EventTime, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData, error: IOException, wasCanceled: Boolean) {

    }

    override fun onLoadStarted(eventTime: AnalyticsListener.EventTime, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData) {

    }

    override fun onLoadingChanged(eventTime: AnalyticsListener.EventTime, isLoading: Boolean) {

    }

    override fun onLoadingChanged(isLoading: Boolean) {

    }

    override fun onMediaItemTransition(eventTime: AnalyticsListener.EventTime, mediaItem: MediaItem?, reason: Int) {

    }

    override fun onMediaMetadataChanged(eventTime: AnalyticsListener.EventTime, mediaMetadata: MediaMetadata) {

    }

    override fun onMetadata(eventTime: AnalyticsListener.EventTime, metadata: Metadata) {

    }

    override fun onPause() {
        super.onPause()
        // Pausing keeps the player and its position, so playback can resume from the same point.
        videoGoToBackground()
    }

    override fun onPlayWhenReadyChanged(eventTime: AnalyticsListener.EventTime, playWhenReady: Boolean, reason: Int) {

    }

    override fun onPlaybackParametersChanged(eventTime: AnalyticsListener.EventTime, playbackParameters: PlaybackParameters) {

    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {

    }

    override fun onPlaybackStateChanged(eventTime: AnalyticsListener.EventTime, state: Int) {

    }

    override fun onPlaybackSuppressionReasonChanged(eventTime: AnalyticsListener.EventTime, playbackSuppressionReason: Int) {

    }

    /**
     * The retry counter starts at -1 and is pre-incremented, giving 0, 1 and 2 on the first three
     * errors, all below 3, so the player is rebuilt up to three times; the fourth error gives 3
     * and stops retrying. Each retry resets the subtitle selection flag to 0 and needs the course
     * field and its video URL.
     */
    override fun onPlayerError(error: ExoPlaybackException) {
        if (++retryErrorExoplayer < 3) {
            course?.let { course ->
                if (course.welcomeVideoUrl != null) {
                    selectionFlagSubtitle = 0
                    initVideo()
                    prepareVideoPlayer(course)
                }
            }
        }
    }

    override fun onPlayerError(eventTime: AnalyticsListener.EventTime, error: ExoPlaybackException) {

    }

    override fun onPlayerReleased(eventTime: AnalyticsListener.EventTime) {

    }

    override fun onPlayerStateChanged(eventTime: AnalyticsListener.EventTime, playWhenReady: Boolean, playbackState: Int) {

    }

    /**
     * On the first ready state after a preparation it hides the loader, shows the thumbnail
     * overlay for non-autoplay courses with a thumbnail, and fades the player view. The
     * ValueAnimator has no update listener, so it only works as a timer, using the library's
     * default duration, whose end reveals the full-screen and volume buttons. Afterwards the
     * screen is kept on only while playback is wanted and the player is neither idle nor ended.
     */
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        if (videoIsPreparing && playbackState == Player.STATE_READY) {
            videoIsPreparing = false
            view?.findViewById<LottieView>(R.id.loaderWelcomeVideo)?.visibility = View.GONE
            course?.let { course ->
                if (course.welcomeVideoAutoPlay == false) {
                    if (course.welcomeVideoThumbnailUrl != null )
                        view?.findViewById<ConstraintLayout>(R.id.videoThumbnailLayout)?.visibility = View.VISIBLE
                }
            }
            view?.findViewById<PlayerView>(R.id.fragmentVideo)?.let { playerView ->
                animate(
                    requireContext(),
                    playerView,
                    1f,
                    0.75f,
                    50f,
                    DynamicAnimation.ALPHA
                ).start()

                val animation = ValueAnimator.ofInt(0, videoHeightDP.getDpiTopx())
                animation.addListener(object :Animator.AnimatorListener{
                    override fun onAnimationCancel(animation: Animator?) {
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        view?.findViewById<ImageView>(R.id.buttonWelcomeFullScreenVideo)?.visible()
                        view?.findViewById<ImageButton>(R.id.buttonVolumeWelcomeVideo)?.visible()
                    }

                    override fun onAnimationRepeat(animation: Animator?) {
                    }

                    override fun onAnimationStart(animation: Animator) {
                    }

                })
                animation.start()
            }
        }


        // Buffering with play intended still counts as playing, so the screen stays on while the
        // video loads.
        if (playbackState != Player.STATE_IDLE &&
            playbackState != Player.STATE_ENDED &&
            playWhenReady) {
            //play

            view?.findViewById<PlayerView>(R.id.fragmentVideo)?.keepScreenOn = true
        } else {
            view?.findViewById<PlayerView>(R.id.fragmentVideo)?.keepScreenOn = false

        }
    }

    override fun onPositionDiscontinuity(eventTime: AnalyticsListener.EventTime, reason: Int) {

    }

    override fun onPositionDiscontinuity(eventTime: AnalyticsListener.EventTime, oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {

    }

    override fun onRenderedFirstFrame(eventTime: AnalyticsListener.EventTime, output: Any, renderTimeMs: Long) {

    }

    override fun onRepeatModeChanged(repeatMode: Int) {

    }

    override fun onRepeatModeChanged(eventTime: AnalyticsListener.EventTime, repeatMode: Int) {

    }

    /**
     * Without a stored course nothing is requested. On the first resume only the course is
     * requested, and its observer then builds every section; on later resumes the progress,
     * stories, HR form and checklist are refreshed directly.
     */
    override fun onResume() {
        super.onResume()
        val course = userPrefs?.course ?: return
        if(firstLoaded) {
            viewModel.getCourse(course.id)
            firstLoaded = false
        } else {
            viewModel.getLatestProgress(course.id)
            viewModel.getUnfinishedStories(course.id)
            viewModel.getHRForm(course.id)
            mainViewModel.getCheckListItems(course.id)
        }
    }

    override fun onSeekProcessed(eventTime: AnalyticsListener.EventTime) {

    }

    override fun onSeekStarted(eventTime: AnalyticsListener.EventTime) {

    }

    override fun onShuffleModeChanged(eventTime: AnalyticsListener.EventTime, shuffleModeEnabled: Boolean) {

    }

    override fun onSkipSilenceEnabledChanged(eventTime: AnalyticsListener.EventTime, skipSilenceEnabled: Boolean) {

    }

    override fun onStaticMetadataChanged(eventTime: AnalyticsListener.EventTime, metadataList: MutableList<Metadata>) {

    }

    override fun onStop() {
        super.onStop()
        // The countdown stops while the screen is not visible, and the video is paused.
        countDownTimer?.cancel()
        videoGoToBackground()
    }

    override fun onSurfaceSizeChanged(eventTime: AnalyticsListener.EventTime, width: Int, height: Int) {

    }

    override fun onTimelineChanged(eventTime: AnalyticsListener.EventTime, reason: Int) {

    }

    override fun onTimelineChanged(timeline: Timeline, reason: Int) {

    }

    override fun onTracksChanged(eventTime: AnalyticsListener.EventTime, trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {

    }

    override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {

    }

    override fun onUpstreamDiscarded(eventTime: AnalyticsListener.EventTime, mediaLoadData: MediaLoadData) {

    }

    override fun onVideoCodecError(eventTime: AnalyticsListener.EventTime, videoCodecError: Exception) {

    }

    override fun onVideoDecoderInitialized(eventTime: AnalyticsListener.EventTime, decoderName: String, initializationDurationMs: Long) {

    }

    override fun onVideoDecoderInitialized(eventTime: AnalyticsListener.EventTime, decoderName: String, initializedTimestampMs: Long, initializationDurationMs: Long) {

    }

    override fun onVideoDecoderReleased(eventTime: AnalyticsListener.EventTime, decoderName: String) {

    }

    override fun onVideoDisabled(eventTime: AnalyticsListener.EventTime, decoderCounters: DecoderCounters) {

    }

    override fun onVideoEnabled(eventTime: AnalyticsListener.EventTime, decoderCounters: DecoderCounters) {

    }

    override fun onVideoFrameProcessingOffset(eventTime: AnalyticsListener.EventTime, totalProcessingOffsetUs: Long, frameCount: Int) {

    }

    override fun onVideoInputFormatChanged(eventTime: AnalyticsListener.EventTime, format: Format) {

    }

    override fun onVideoInputFormatChanged(eventTime: AnalyticsListener.EventTime, format: Format, decoderReuseEvaluation: DecoderReuseEvaluation?) {

    }

    override fun onVideoSizeChanged(eventTime: AnalyticsListener.EventTime, width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {

    }

    override fun onVideoSizeChanged(eventTime: AnalyticsListener.EventTime, videoSize: VideoSize) {

    }

    /**
     * Tints the scroll background, the completed-list arrow and label, and the stories background
     * from the course theme, with backgrounds at alpha 25. A course emission rebuilds every
     * section, while a progress update only redraws the gauge. Without a stored course it returns
     * before any observer is attached. The widget button is offered only on API 26 and above,
     * where pinning widgets is supported, and is hidden otherwise.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val course = userPrefs?.course ?: return
        course.theme?.let {
            context?.let {  context ->
                view.findViewById<NestedScrollView>(R.id.scrollParent)?.apply {
                    setBackgroundColor(it.getPrimaryColor(context,R.color.primary))
                }
                view.findViewById<NestedScrollView>(R.id.scrollParent)?.apply {
                    background?.alpha = 25
                }
                view.findViewById<ImageView>(R.id.iconArrowCompletedList)?.apply {
                    setColorFilter(it.getPrimaryColor(context, R.color.primary), PorterDuff.Mode.SRC_IN)
                }
                view.findViewById<ThemingTextView>(R.id.completedListLabel)?.apply {
                    setTextColor(it.getPrimaryColor(
                        context,
                        R.color.primary
                    ))
                }
                view.findViewById<View>(R.id.continueYourStoriesLayoutBackground)?.apply {
                    setBackgroundColor(it.getContrastColor(context,R.color.contrast))
                }
                view.findViewById<View>(R.id.continueYourStoriesLayoutBackground)?.apply {
                    background?.alpha = 25
                }
            }

        }

        viewModel.course.observeNonNull(viewLifecycleOwner) {
            setupElementsThatCouldNeedUpdate()
        }

        viewModel.updatedProgress.observeNonNull(viewLifecycleOwner) {
            setProgressGauge(it)
        }

        if (atLeastAPI(26)) {
            view.findViewById<ImageView>(R.id.buttonInstallChecklistWidget)?.onClick {
                openInstallWidgetDialog()
                requireContext().logAnalyticsEvent("click_install_checklist_widget")
            }
        } else {
            view.findViewById<ImageView>(R.id.buttonInstallChecklistWidget)?.visibility = View.GONE
        }
    }

    override fun onVolumeChanged(eventTime: AnalyticsListener.EventTime, volume: Float) {

    }

    /**
     * The video is paused when a pager reports the fragment as hidden; becoming visible again does
     * not resume it.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        if (!isVisibleToUser) {
            videoGoToBackground()
        }
    }

    /**
     * Toggles the item through the activity-level view model, logs an analytics event whose name
     * follows item.checked as read right after the toggle call, then asks the home screen widget
     * to refresh.
     */
    override fun onClicked(item: CheckListItem) {
        val course = userPrefs?.course ?: return
        mainViewModel.toggleCheckListItem(course.id, item)
        requireContext().graph.analyticsService.logAnalyticsEvent(requireContext(), if (item.checked) "checked_checklist_item" else "unchecked_checklist_item")

        requireContext().let { updateChecklistWidget(it) }
    }

    /**
     * Only pauses; the player and its position stay, so playback can resume.
     */
    fun videoGoToBackground() {
        player?.playWhenReady = false
    }

    /**
     * Restores position, volume and play state, the same three values openVideoFullScreen passes
     * out, and refreshes the volume icon; without a player only the icon updates.
     */
    fun videoGoToForeGround(position: Long, playWhenReady: Boolean, volume: Float) {
        player?.seekTo(position)
        player?.volume = volume
        player?.playWhenReady = playWhenReady
        setVolumeIcons()
    }

    companion object {
        fun newInstance() = CheckInFragment()
    }

    /**
     * Error retry counter for onPlayerError; starting at -1 allows three rebuilds.
     */
    private var retryErrorExoplayer = -1;

    /**
     * True until the first onResume with a stored course; decides between a full course load and a
     * refresh.
     */
    var firstLoaded = true

    /**
     * Selection flags for the subtitle track; starts as the library's no-value marker and is set
     * to 0 before each retry.
     */
    private var selectionFlagSubtitle: Int = Format.NO_VALUE


    /**
     * Returns the video source unchanged when the subtitle URL is null or empty. Otherwise it
     * merges the video with an English WebVTT subtitle loaded as a single sample of unknown
     * duration. If merging throws, the video-only source is kept, so the result is never null.
     */
    private fun addSubtitleSourceIfExists(dataSourceFactory: DefaultDataSourceFactory, videoSource: MediaSource, urlSubtitle: String?): MediaSource {
        var mediaSource : MediaSource? = videoSource
        if (!urlSubtitle.isNullOrEmpty()) {
            val subtitleUri = Uri.parse(urlSubtitle)
            val subtitle = MediaItem.Subtitle(subtitleUri,
                    MimeTypes.TEXT_VTT,
                    "en", selectionFlagSubtitle)

            val subtitleSource: MediaSource = SingleSampleMediaSource.Factory(dataSourceFactory)
                    .setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy())
                    .createMediaSource(subtitle, C.TIME_UNSET)
            try {
                mediaSource = MergingMediaSource(videoSource, subtitleSource)
            } catch (e: ExoPlaybackException) {
            } // do nothing
        }
        return mediaSource!!
    }

    var videoIsLandscape: Boolean = true
    /**
     * Target height in dp for the reveal animator in onPlayerStateChanged, converted to pixels
     * before use.
     */
    var videoHeightDP = 200;
}
