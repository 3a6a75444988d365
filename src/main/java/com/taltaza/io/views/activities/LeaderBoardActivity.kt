/*
 * Shows a course leaderboard with two rankings, an individual one and an overall one, each split
 * into a three-slot podium and a paged list below it, plus a search list and four bottom sheets
 * for profiles and points. View model LiveData observed in subscribe delivers full lists, and the
 * populate methods fill the podium, strip the podium ranks from a copy and hand the rest to the
 * matching pagination adapter. Scroll listeners call the footer handlers, which toggle the pinned
 * you bar and request further pages when the last row is fully visible. Shared state includes
 * searchType, isWaveButtonActive, you and youIndex, all rewritten by whichever populate method ran
 * last, and queryString, whose emptiness alone decides search mode. onCreate must store the layout
 * managers before the scroll listeners run, and initSearchView needs the menu item stored by
 * onCreateOptionsMenu.
 */
package com.taltaza.io.views.activities

import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.taltaza.io.R
import com.taltaza.io.adapter.GenericAdapter
import com.taltaza.io.adapter.GenericAdapterPagination
import com.taltaza.io.adapter.viewHolder.LeaderBoardHowToEarnItemViewHolder as LeaderBoardHowToEarnViewHolder
import com.taltaza.io.adapter.viewHolder.LeaderBoardItemViewHolder
import com.taltaza.io.adapter.viewHolder.LeaderBoardLoaderItemViewHolder
import com.taltaza.io.adapter.viewHolder.LeaderBoardRecentActivityItemViewHolder as LeaderBoardPointActivityItemViewHolder
import com.taltaza.io.adapter.viewHolder.LeaderBoardProfileWaveItemViewHolder as LeaderBoardWaveItemViewHolder
import com.taltaza.io.adapter.viewHolder.SeeMoreListener
import com.taltaza.io.data.UserPrefsInterface
import com.taltaza.io.extensions.hideKeyboard
import com.taltaza.io.extensions.observeNonNull
import com.taltaza.io.extensions.onClick
import com.taltaza.io.extensions.onQueryTextChanged
import com.taltaza.io.extensions.setMenuIconsColors
import com.taltaza.io.graph
import com.taltaza.io.models.CustomTheme
import com.taltaza.io.models.LeaderBoardData
import com.taltaza.io.models.LeaderboardProfile
import com.taltaza.io.models.getPrimaryColor
import com.taltaza.io.models.getPrimaryContrastColor
import com.taltaza.io.util.getDaysLeft
import com.taltaza.io.viewmodel.LeaderBoardViewModel
import com.taltaza.io.viewmodel.ViewModelFactory
import com.taltaza.io.views.widgets.LottieView
import com.taltaza.io.views.widgets.ThemingTextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.bottomsheet.BottomSheetBehavior
import java.util.ArrayList

/**
 * The activity itself is passed to every row view holder and to each pagination adapter as their
 * listener. This is why a row tap in any of the three ranking lists ends up in onClicked.
 */
class LeaderBoardActivity :
    BaseActivity(),
    GenericAdapterPagination.ClickListener<LeaderBoardData.LeaderBoardItemData>,
    SeeMoreListener {
    /**
     * Each of the three list layout managers stays null until onCreate creates it. The footer
     * handlers and the search scroll listener read these fields and do nothing while theirs is
     * null.
     */
    private var linearLayoutManagerLeaderBoard: LinearLayoutManager? = null
    private var linearLayoutManagerLeaderBoardSearch: LinearLayoutManager? = null
    private var linearLayoutManagerOverAllList: LinearLayoutManager? = null
    /**
     * Looked up when a populated list is non-empty; see the lookup in the populate methods.
     */
    private var you: LeaderBoardData.LeaderBoardItemData? = null
    /**
     * Holds the last full individual ranking, set by the individualList observer or after a loaded
     * chunk is merged in. The wave button repopulates the screen from it and does nothing while it
     * is null.
     */
    var individualListData: ArrayList<LeaderBoardData.LeaderBoardItemData>? = null
    /**
     * The overallList observer only stores this list and never draws it. The overall ranking
     * appears when buttonOverAll is clicked, which the loadingWithOverAllList observer does on its
     * own.
     */
    var overAllListData: ArrayList<LeaderBoardData.LeaderBoardItemData>? = null
    /**
     * Set in onCreateOptionsMenu to the menu's first item. initSearchView casts its action view to
     * SearchView, so this field must be set before that call.
     */
    var searchViewMenuItem: MenuItem? = null
    var individualListSaved = ArrayList<LeaderBoardData.LeaderBoardItemData>()

    override fun onClickSeeMore() {
    }

    /**
     * Paged adapter for the individual ranking below the podium. The next-page observer adjusts
     * its isLoading and showSeeMore flags together with its last rows.
     */
    private val leaderBoardListAdapter =
        GenericAdapterPagination(
            { v -> LeaderBoardItemViewHolder(v, this) },
            { v -> LeaderBoardLoaderItemViewHolder(v, this) },
            this,
            R.layout.viewholder_leader_board_item,
            R.layout.viewholder_leader_board_loader_item,
            R.layout.viewholder_leader_board_seemore_item
        )

    /**
     * Uses the same row types and layouts as the individual adapter, for the overall ranking. Only
     * bottomFooterHandlerOverAllList and populateOverAllList touch it.
     */
    private val overAllListAdapter =
        GenericAdapterPagination(
            { v -> LeaderBoardItemViewHolder(v, this) },
            { v -> LeaderBoardLoaderItemViewHolder(v, this) },
            this,
            R.layout.viewholder_leader_board_item,
            R.layout.viewholder_leader_board_loader_item,
            R.layout.viewholder_leader_board_seemore_item
        )

    /**
     * Holds the search results for both ranking types. shiftToNormal empties its item list when
     * search ends.
     */
    private val leaderBoardListSearchAdapter =
        GenericAdapterPagination(
            { v -> LeaderBoardItemViewHolder(v, this) },
            { v -> LeaderBoardLoaderItemViewHolder(v, this) },
            this,
            R.layout.viewholder_leader_board_item,
            R.layout.viewholder_leader_board_loader_item,
            R.layout.viewholder_leader_board_seemore_item
        )

    /**
     * Shared by the profile sheet and the point-history sheet. Both RecyclerViews are given this
     * one adapter, and both sheet init methods replace its items, so opening one sheet changes
     * what the other shows.
     */
    private val waveListProfileAdapter =
        GenericAdapter<LeaderboardProfile.PointsHistory>(
            { v -> LeaderBoardWaveItemViewHolder(v) },
            null,
            R.layout.viewholder_leader_board_wave_item,
            null
        )

    /**
     * Feeds the recent-activity list on the your-points sheet. Its rows come from
     * profile.recentActivity.
     */
    private val recentActivityListAdapter =
        GenericAdapter<LeaderboardProfile.RecentActivity>(
            { v -> LeaderBoardPointActivityItemViewHolder(v) },
            null,
            R.layout.viewholder_leader_board_point_activty_item,
            null
        )

    /**
     * Feeds the how-to-earn sheet. Its items are replaced only when a profile carries howToEarn
     * data.
     */
    private val howToEarnListAdapter =
        GenericAdapter<LeaderboardProfile.HowToEarn>(
            { v -> LeaderBoardHowToEarnViewHolder(v) },
            null,
            R.layout.viewholder_leader_board_how_to_earn,
            null
        )

    /**
     * Created on first access through ViewModelProviders with the shared factory. As a result this
     * activity gets the same LeaderBoardViewModel back across configuration changes.
     */
    private val viewModel: LeaderBoardViewModel by lazy {
        ViewModelProviders.of(this, ViewModelFactory.getInstance(this))
            .get(LeaderBoardViewModel::class.java)
    }

    /**
     * Read lazily from the app graph. Every request below needs userprefs.course, and while it is
     * null the request is simply not made.
     */
    private val userprefs: UserPrefsInterface by lazy {
        graph.userPrefs
    }

    /**
     * Runs on every onScrolled of the individual list. It first decides on the you bar: hidden in
     * search mode, hidden when you are on the podium, hidden when youIndex is between the first
     * visible and the last completely visible position, shown otherwise. Example: first visible 3,
     * last complete 10. youIndex 10 is outside 3..9, so the bar is shown and then hidden again by
     * the equality check. youIndex 12 keeps it shown. When you is null the bar is left as it was.
     */
    private fun bottomFooterHandlerLeaderBoardList() {
        linearLayoutManagerLeaderBoard.let { layoutManager ->
            if (layoutManager != null) {
                val visibleItemCount = layoutManager.childCount
                val totalItemCount = layoutManager.itemCount
                val pastVisiblesItems =
                    layoutManager.findFirstVisibleItemPosition()
                val lastVisiblesItem =
                    layoutManager.findLastCompletelyVisibleItemPosition()

                if (!this.isInSearchMode) {
                    if (you != null && you?.position != null) {
                        if (you?.position!! <= LeaderBoardData.Position.Third.value) {
                            findViewById<ConstraintLayout>(R.id.leaderBoardYouLayout)?.visibility =
                                View.GONE
                        } else {
                            // The range stops one short of the last completely visible row, and
                            // the equality check below covers that row. Together they hide the bar
                            // for any youIndex from the first visible position through the last
                            // completely visible one, inclusive.
                            if (youIndex in (pastVisiblesItems..(lastVisiblesItem - 1))) {
                                findViewById<ConstraintLayout>(R.id.leaderBoardYouLayout)?.visibility =
                                    View.GONE
                            } else {
                                findViewById<ConstraintLayout>(R.id.leaderBoardYouLayout)?.visibility =
                                    View.VISIBLE

                                if (youIndex == lastVisiblesItem) {
                                    findViewById<ConstraintLayout>(R.id.leaderBoardYouLayout)?.visibility =
                                        View.GONE
                                }
                            }
                        }
                    }
                } else {
                    findViewById<ConstraintLayout>(R.id.leaderBoardYouLayout)?.visibility =
                        View.GONE
                }

                // A page is requested only when no load is running and no search is active, and
                // the last completely visible position equals the last adapter index. Example:
                // with 20 items that is position 19. When no row is fully visible the position is
                // -1, which equals size minus one for an empty adapter, so an empty list also
                // reaches loadMore.
                if (!leaderBoardListAdapter.isLoading && !this.isInSearchMode) {
                    if (layoutManager.findLastCompletelyVisibleItemPosition() ==
                        leaderBoardListAdapter.getItems().size - 1
                    ) {
                        loadMore()
                    }
                }
            }
        }
    }

    /**
     * Applies the same rules as bottomFooterHandlerLeaderBoardList to the overall list and its
     * adapter. It reads the same you and youIndex, which hold whatever the last populate call set.
     */
    private fun bottomFooterHandlerOverAllList() {
        linearLayoutManagerOverAllList.let { layoutManager ->
            if (layoutManager != null) {
                val visibleItemCount = layoutManager.childCount
                val totalItemCount = layoutManager.itemCount
                val pastVisiblesItems =
                    layoutManager.findFirstVisibleItemPosition()
                val lastVisiblesItem =
                    layoutManager.findLastCompletelyVisibleItemPosition()

                if (!this.isInSearchMode) {
                    if (you != null && you?.position != null) {
                        if (you?.position!! <= LeaderBoardData.Position.Third.value) {
                            findViewById<ConstraintLayout>(R.id.leaderBoardYouLayout)?.visibility =
                                View.GONE
                        } else {
                            if (youIndex in (pastVisiblesItems..(lastVisiblesItem - 1))) {
                                findViewById<ConstraintLayout>(R.id.leaderBoardYouLayout)?.visibility =
                                    View.GONE
                            } else {
                                findViewById<ConstraintLayout>(R.id.leaderBoardYouLayout)?.visibility =
                                    View.VISIBLE

                                if (youIndex == lastVisiblesItem) {
                                    findViewById<ConstraintLayout>(R.id.leaderBoardYouLayout)?.visibility =
                                        View.GONE
                                }
                            }
                        }
                    }
                } else {
                    findViewById<ConstraintLayout>(R.id.leaderBoardYouLayout)?.visibility =
                        View.GONE
                }

                if (!overAllListAdapter.isLoading && !this.isInSearchMode) {
                    if (layoutManager.findLastCompletelyVisibleItemPosition() ==
                        overAllListAdapter.getItems().size - 1
                    ) {
                        loadMoreOverAll()
                    }
                }
            }
        }
    }

    /**
     * Tints the close drawable with the theme's primary contrast color, falling back to
     * R.color.primary. That drawable becomes the home-as-up indicator and also the toolbar's
     * collapse icon, so the search view's collapse button looks the same. The toolbar's
     * navigationIcon is tinted after the indicator is set, so the tint acts on the new drawable.
     */
    private fun changeNavigationIcon(theme: CustomTheme) {
        val color = theme.getPrimaryContrastColor(this, R.color.primary)
        // Get the source drawable
        val upArrow = AppCompatResources.getDrawable(this, R.drawable.ic_close)
        // Set the color to the drawable
        upArrow?.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        // Set the drawable in the actionbar
        supportActionBar?.setHomeAsUpIndicator(upArrow)

        // HACK to change the navigation icon color
        findViewById<Toolbar>(R.id.toolbar).navigationIcon?.setColorFilter(
            color,
            PorterDuff.Mode.SRC_ATOP
        )
        findViewById<Toolbar>(R.id.toolbar).collapseIcon = upArrow
        // Forces a redraw of the whole window so the re-tinted icons appear at once.
        window.decorView.rootView.invalidate()
    }

    /**
     * Asks the view model for the tapped participant's profile, using the current course id and
     * the item's id converted to Long. Nothing happens if either is null. The callback opens the
     * your-points sheet for your own entry (self true) and the plain profile sheet for anyone
     * else; a null self counts as someone else.
     */
    private fun getProfile(item: LeaderBoardData.LeaderBoardItemData) {
        userprefs.course?.let { course ->
            item.id?.let { participantId ->
                viewModel.getLeaderBoardProfile(course.id, participantId.toLong()) { profile ->
                    if (item.self == true) {
                        showBottomSheetYourPoints(profile)
                    } else {
                        showBottomSheetProfile(profile)
                    }
                }
            }
        }
    }

    /**
     * Each hide method moves its sheet to STATE_HIDDEN. BottomSheetBehavior.from throws if the
     * view has no bottom sheet behavior in its layout params, so each of these ids must be laid
     * out as a bottom sheet.
     */
    private fun hideBottomSheetHowToEarn() {
        BottomSheetBehavior.from(findViewById<ConstraintLayout>(R.id.bottomSheetLeaderBoardHowToEarn))?.run {
            state = BottomSheetBehavior.STATE_HIDDEN
        }
    }

    private fun hideBottomSheetPointsHistory() {
        BottomSheetBehavior.from(findViewById<ConstraintLayout>(R.id.bottomSheetLeaderBoardPointHistory))?.run {
            state = BottomSheetBehavior.STATE_HIDDEN
        }
    }

    private fun hideBottomSheetProfile() {
        BottomSheetBehavior.from(findViewById<ConstraintLayout>(R.id.bottomSheetLeaderBoardProfile))?.run {
            state = BottomSheetBehavior.STATE_HIDDEN
        }
    }

    private fun hideBottomSheetYourPoints() {
        BottomSheetBehavior.from(findViewById<ConstraintLayout>(R.id.bottomSheetLeaderBoardYourPoints))?.run {
            state = BottomSheetBehavior.STATE_HIDDEN
        }
    }

    /**
     * Uses INVISIBLE rather than GONE so the empty podium slot keeps its space. The other slots
     * therefore do not shift when fewer than three entries exist.
     */
    private fun inVisiblePosition1() {
        findViewById<ThemingTextView>(R.id.firstPositionName)?.visibility = View.INVISIBLE
        findViewById<ThemingTextView>(R.id.firstPositionPoints)?.visibility =
            View.INVISIBLE
        findViewById<CardView>(R.id.position1)?.visibility = View.INVISIBLE
    }

    private fun inVisiblePosition2() {
        findViewById<ThemingTextView>(R.id.secondPositionName)?.visibility =
            View.INVISIBLE
        findViewById<ThemingTextView>(R.id.secondPositionPoints)?.visibility =
            View.INVISIBLE
        findViewById<CardView>(R.id.position2)?.visibility = View.INVISIBLE
    }

    private fun inVisiblePosition3() {
        findViewById<ThemingTextView>(R.id.thirdPositionName)?.visibility = View.INVISIBLE
        findViewById<ThemingTextView>(R.id.thirdPositionPoints)?.visibility =
            View.INVISIBLE
        findViewById<CardView>(R.id.position3)?.visibility = View.INVISIBLE
    }

    /**
     * Fills the how-to-earn list only when the profile has that data; otherwise the previous items
     * stay. Both the close button and the back button just hide the sheet.
     */
    private fun initBottomSheetHowToEarn(profile: LeaderboardProfile) {
        profile.howToEarn?.also { howToEarn->
            howToEarnListAdapter.setItems(howToEarn)
            howToEarnListAdapter.notifyDataSetChanged()
        }

        findViewById<ImageView>(R.id.closeButtonHowToEarn)?.onClick {
            hideBottomSheetHowToEarn()
        }

        findViewById<ImageView>(R.id.backButtonHowToEarn)?.onClick {
            hideBottomSheetHowToEarn()
        }
    }

    /**
     * Sets name, team and the points line. The points history goes into the shared wave adapter
     * only when it is non-null, so earlier items remain otherwise.
     */
    private fun initBottomSheetProfile(profile: LeaderboardProfile) {
        findViewById<ThemingTextView>(R.id.nameProfile)?.text = profile.name
        findViewById<ThemingTextView>(R.id.teamNameProfile)?.text = profile.team
        findViewById<ThemingTextView>(R.id.pointsProfile)?.text =
            "${profile.points?.toString()} ${getString(R.string.points)}"

        if (profile.pointsHistory != null) {
            waveListProfileAdapter.setItems(profile.pointsHistory)
            waveListProfileAdapter.notifyDataSetChanged()
        }
        findViewById<ImageView>(R.id.closeButtonProfile)?.setOnClickListener {
            hideBottomSheetProfile()
        }
    }

    /**
     * Fills the your-points sheet with the points sentence and the recent activity. It also wires
     * links that open the point-history and how-to-earn sheets with this same profile, a close
     * button and the anonymity switch.
     */
    private fun initBottomSheetYourPoints(profile: LeaderboardProfile) {
        profile.points?.let { points ->
            findViewById<ThemingTextView>(R.id.pointsDescription)?.text =
                "${getString(R.string.you_have)} $points ${getString(R.string.points)}"
        }

        if (profile.recentActivity != null) {
            recentActivityListAdapter.setItems(profile.recentActivity)
            recentActivityListAdapter.notifyDataSetChanged()
        }

        findViewById<ThemingTextView>(R.id.pointsHistoryLabelYourPoints)?.onClick {
            showBottomSheetPointsHistory(profile = profile)
        }

        findViewById<ThemingTextView>(R.id.howToEarnLabel)?.onClick {
            showBottomSheetHowToEarn(profile = profile)
        }

        findViewById<ImageView>(R.id.closeButtonYourPoints)?.onClick {
            hideBottomSheetYourPoints()
        }

        // The switch is first set from the server value when one is present. The click handler
        // then reads the state after the tap and sends true or false to setAnonymity for the
        // current course.
        profile.anonymity?.let {
            findViewById<Switch>(R.id.anonymitySwitch)?.isChecked = it
        }
        findViewById<Switch>(R.id.anonymitySwitch)?.onClick {
            if (findViewById<Switch>(R.id.anonymitySwitch)?.isChecked == true) {
                userprefs.course?.let {
                    viewModel.setAnonymity(it.id, true)
                }
            } else {
                userprefs.course?.let {
                    viewModel.setAnonymity(it.id, false)
                }
            }
        }
    }

    /**
     * Each sheet list gets a vertical manager, a fixed size and a 20-view cache. The adapter is
     * attached once here, and only its items change later.
     */
    private fun initHowToEarnList() {
        findViewById<RecyclerView>(R.id.howToEarnList)?.setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.howToEarnList)?.setItemViewCacheSize(20)
        findViewById<RecyclerView>(R.id.howToEarnList)?.layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.howToEarnList)?.adapter = howToEarnListAdapter
    }

    /**
     * Replaces the shared wave adapter's items with this profile's history when it is present.
     * Because the adapter is shared, this also changes the profile sheet's list.
     */
    private fun initPointHistoryBottomSheet(profile: LeaderboardProfile) {
        profile.pointsHistory?.also { history->
            waveListProfileAdapter.setItems(history)
            waveListProfileAdapter.notifyDataSetChanged()
        }

        findViewById<ImageView>(R.id.closeButtonPointHistory)?.also { view->
            view.onClick {
                hideBottomSheetPointsHistory()
            }
        }
    }

    private fun initPointHistoryWaveList() {
        findViewById<RecyclerView>(R.id.waveListPointHistory)?.setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.waveListPointHistory)?.setItemViewCacheSize(20)
        findViewById<RecyclerView>(R.id.waveListPointHistory)?.layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.waveListPointHistory)?.adapter = waveListProfileAdapter
    }

    /**
     * Shows the first podium slot. Your own entry (self true) gets the contrast color and the you
     * label instead of the name; others get their name in black100. Both branches set the colors
     * because the views keep whatever color an earlier populate call gave them. A null points
     * value leaves only a space and the points label. Tapping the card opens the profile for that
     * entry.
     */
    private fun initPosition1(position1Data: LeaderBoardData.LeaderBoardItemData) {
        visiblePosition1()
        if (position1Data.self == true) {
            findViewById<ThemingTextView>(R.id.firstPositionName)?.setTextColor(
                ContextCompat.getColor(this, R.color.leaderboard_contrast)
            )
            findViewById<ThemingTextView>(R.id.firstPositionPoints)?.setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.leaderboard_contrast
                )
            )
            findViewById<ThemingTextView>(R.id.firstPositionName)?.text = getString(R.string.you)
        } else {
            findViewById<ThemingTextView>(R.id.firstPositionName)?.text =
                position1Data.name
            findViewById<ThemingTextView>(R.id.firstPositionName)?.setTextColor(
                ContextCompat.getColor(this, R.color.black100)
            )
            findViewById<ThemingTextView>(R.id.firstPositionPoints).setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.black100
                )
            )
        }

        findViewById<ThemingTextView>(R.id.firstPositionPoints)?.text =
            "${position1Data.points?.toString() ?: ""} ${getString(R.string.points)}"

        findViewById<CardView>(R.id.position1)?.onClick {
            getProfile(position1Data)
        }
    }

    /**
     * Works like initPosition1, using the second slot's views and card.
     */
    private fun initPosition2(position2Data: LeaderBoardData.LeaderBoardItemData) {
        visiblePosition2()
        if (position2Data.self == true) {
            findViewById<ThemingTextView>(R.id.secondPositionName)?.setTextColor(
                ContextCompat.getColor(this, R.color.leaderboard_contrast)
            )
            findViewById<ThemingTextView>(R.id.secondPositionPoints)?.setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.leaderboard_contrast
                )
            )
            findViewById<ThemingTextView>(R.id.secondPositionName)?.text =
                getString(R.string.you)
        } else {
            findViewById<ThemingTextView>(R.id.secondPositionName)?.text =
                position2Data.name
            findViewById<ThemingTextView>(R.id.secondPositionName)?.setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.black100
                )
            )
            findViewById<ThemingTextView>(R.id.secondPositionPoints)?.setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.black100
                )
            )
        }

        findViewById<ThemingTextView>(R.id.secondPositionPoints)?.text =
            "${position2Data.points?.toString() ?: ""} ${getString(R.string.points)}"

        findViewById<CardView>(R.id.position2)?.onClick {
            getProfile(position2Data)
        }
    }

    /**
     * Works like initPosition1, using the third slot's views and card.
     */
    private fun initPosition3(position3Data: LeaderBoardData.LeaderBoardItemData) {
        visiblePosition3()
        if (position3Data.self == true) {
            findViewById<ThemingTextView>(R.id.thirdPositionName)?.setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.leaderboard_contrast
                )
            )
            findViewById<ThemingTextView>(R.id.thirdPositionPoints)?.setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.leaderboard_contrast
                )
            )
            findViewById<ThemingTextView>(R.id.thirdPositionName)?.text = getString(R.string.you)
        } else {
            findViewById<ThemingTextView>(R.id.thirdPositionName)?.text =
                position3Data.name
            findViewById<ThemingTextView>(R.id.thirdPositionName)?.setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.black100
                )
            )
            findViewById<ThemingTextView>(R.id.thirdPositionPoints)?.setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.black100
                )
            )
        }

        findViewById<ThemingTextView>(R.id.thirdPositionPoints)?.text =
            "${position3Data.points?.toString() ?: ""} ${getString(R.string.points)}"

        findViewById<CardView>(R.id.position3)?.onClick {
            getProfile(position3Data)
        }
    }

    private fun initProfileRecentPointActivityList() {
        findViewById<RecyclerView>(R.id.pointActivityList)?.setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.pointActivityList)?.setItemViewCacheSize(20)
        findViewById<RecyclerView>(R.id.pointActivityList)?.layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.pointActivityList)?.adapter = recentActivityListAdapter
    }

    private fun initProfileWaveList() {
        findViewById<RecyclerView>(R.id.waveListProfile)?.setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.waveListProfile)?.setItemViewCacheSize(20)
        findViewById<RecyclerView>(R.id.waveListProfile)?.layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.waveListProfile)?.adapter = waveListProfileAdapter
    }

    /**
     * afterTextChanged fires after every edit, so the analytics event is logged once per keystroke
     * and search receives the whole current text each time.
     */
    private fun initSearch() {
        findViewById<EditText>(R.id.searchEditTextAddNewHires).also { searchView ->
            searchView?.addTextChangedListener(
                object : TextWatcher {
                    override fun afterTextChanged(editable: Editable?) {
                        this@LeaderBoardActivity.graph.analyticsService.logAnalyticsEvent(
                            this@LeaderBoardActivity,
                            "user_search_bar_add_new_hire"
                        )
                        val text: String = editable.toString()
                        search(text)
                    }

                    override fun beforeTextChanged(
                        s: CharSequence?, start: Int, count: Int,
                        after: Int
                    ) {
                    }

                    override fun onTextChanged(
                        s: CharSequence?, start: Int, before: Int,
                        count: Int
                    ) {
                    }
                }
            )
        }
    }

    /**
     * Wires the toolbar search view. The casts throw if the action view is not a SearchView, so
     * searchViewMenuItem must already be set. A non-empty query enters search mode and requests
     * the first page of results. An empty query does nothing, so clearing the text keeps the
     * previous results on screen. Collapsing the view brings back normal mode.
     */
    private fun initSearchView() {
        // Change search query text color
        val searchEditText = (searchViewMenuItem?.actionView as SearchView)
            .findViewById<View>(R.id.search_src_text) as EditText
        // Forces the query text to black, whatever the course theme is.
        searchEditText.setTextColor(Color.BLACK)

        (searchViewMenuItem?.actionView as SearchView).let {
            it.onQueryTextChanged { text ->
                this.hideKeyboard()
                userprefs.course?.let { course ->
                    if (text.isNotEmpty()) {
                        // Search pages through the same getIndividualNextPage value as the normal
                        // list. That value is saved when search mode starts and put back by
                        // retrieveSaved when the search view collapses.
                        if (!isInSearchMode) {
                            saveData()
                        }
                        // Runs on every query change, so the search list's child views are removed
                        // before each new result set arrives.
                        shiftToSearch()
                        // Setting queryString makes isInSearchMode true. That stops paging in both
                        // normal lists and makes the footer handlers hide the you bar.
                        queryString = text
                        if (queryString.isNotEmpty()) {
                            // isFirstTime stays true until the first results arrive, so the search
                            // scroll listener cannot page through results left over from an
                            // earlier query.
                            isFirstTime = true
                            queryString.let { query ->
                                viewModel.getLeaderBoardIndividualSearch(course.id, searchType, query)
                            }
                        }
                    }
                }
            }
        }

        searchViewMenuItem?.setOnActionExpandListener(
            object : MenuItem.OnActionExpandListener {
                // Expanding hides both ranking lists and shows the search list straight away,
                // before any query is typed.
                override fun onMenuItemActionExpand(p0: MenuItem?): Boolean {
                    shiftToSearch()
                    return true
                }

                // The order matters. Clearing queryString ends search mode, retrieveSaved puts
                // back the page number saved when the search began, and isLoading is cleared so
                // the individual list can page again. Only then is the normal list shown and the
                // search items dropped. If the view collapses without any query, retrieveSaved
                // still writes individualNextPageSaved back, and that field is null until a search
                // has stored a value.
                override fun onMenuItemActionCollapse(p0: MenuItem?): Boolean {
                    queryString = ""
                    retrieveSaved()
                    isFirstTime = true
                    leaderBoardListAdapter.isLoading = false
                    shiftToNormal()
                    return true
                }
            }
        )
    }

    /**
     * Fills the pinned bar with your position number, the you label and your points. A null
     * position sets null text, which shows as empty.
     */
    private fun initYouLayout(you: LeaderBoardData.LeaderBoardItemData) {
        findViewById<TextView>(R.id.positionYou)?.text = you.position?.toString()
        findViewById<ThemingTextView>(R.id.nameYou)?.text = getString(R.string.you)
        val points = "${you.points?.toString() ?: ""} ${getString(R.string.points)}"
        findViewById<ThemingTextView>(R.id.pointsYou)?.text = points
    }

    /**
     * Requests the page held in individualNextPage for the current searchType. No request is sent
     * if the course or the page number is null.
     */
    private fun loadIndividualNextPage() {
        userprefs.course?.let { course ->
            viewModel.individualNextPage.value?.let { pageNumber ->
                viewModel.getLeaderBoardIndividualNextPage(course.id, searchType, pageNumber)
            }
        }
    }

    /**
     * Requests the next search page only while a query is held. It reuses individualNextPage for
     * both ranking types and passes isWaveButtonActive along with the query.
     */
    private fun loadIndividualNextPageSearched() {
        userprefs.course?.let { course ->
            if (queryString.isNotEmpty()) {
                viewModel.individualNextPage.value?.let { pageNumber ->
                    viewModel.getLeaderBoardSearchNextPage(
                        course.id,
                        searchType,
                        pageNumber,
                        queryString,
                        isWaveButtonActive
                    )
                }
            }
        }
    }

    /**
     * With no next page, it clears the first-page flag and requests the individual data again, but
     * only while that flag is still set; later calls do nothing. With a next page, it appends a
     * loader row built from an item whose five fields are null, then requests that page. Example:
     * individualNextPage 2 gives a loader row plus a request for page 2.
     */
    private fun loadMore() {
        if (viewModel.individualNextPage.value == null) {
            if (isIndividualFirstPage) {
                startLoadingMorePages()
            }
        } else {
            leaderBoardListAdapter.showLoaderAtTheEnd(
                LeaderBoardData.LeaderBoardItemData(null, null, null, null, null)
            )
            loadIndividualNextPage()
        }
    }

    /**
     * Follows the same two branches as loadMore, for the overall ranking, using overAllNextPage
     * and isOverAllFirstPage.
     */
    private fun loadMoreOverAll() {
        if (viewModel.overAllNextPage.value == null) {
            if (isOverAllFirstPage) {
                startLoadingMorePagesOverAll()
            }
        } else {
            overAllListAdapter.showLoaderAtTheEnd(
                LeaderBoardData.LeaderBoardItemData(null, null, null, null, null)
            )
            loadOverAllNextPage()
        }
    }

    /**
     * Has no start-over branch. When individualNextPage is null the search list simply stops
     * growing.
     */
    private fun loadMoreSearched() {
        if (viewModel.individualNextPage.value != null) {
            leaderBoardListSearchAdapter.showLoaderAtTheEnd(
                LeaderBoardData.LeaderBoardItemData(null, null, null, null, null)
            )
            loadIndividualNextPageSearched()
        }
    }

    private fun loadOverAllNextPage() {
        userprefs.course?.let { course ->
            viewModel.overAllNextPage.value?.let { pageNumber ->
                viewModel.getLeaderBoardOverAllNextPage(course.id, searchType, pageNumber)
            }
        }
    }

    /**
     * Called for a row tap in any of the three pagination adapters, and opens that entry's profile
     * or your-points sheet.
     */
    override fun onClicked(item: LeaderBoardData.LeaderBoardItemData) {
        getProfile(item)
    }

    /**
     * True while the individual ranking is shown. The populate methods set it, and shiftToNormal
     * and the search next-page request read it.
     */
    var isWaveButtonActive = true
    /**
     * Sent with every leaderboard and search request. The populate methods switch it between
     * "individual" and "overall", so requests follow the ranking last drawn.
     */
    var searchType = "individual"

    /**
     * Shows the individual ranking. It highlights the wave button, shows this list, fills the
     * podium from the first entries and removes podium ranks from a copy. It then locates your
     * entry among the remaining rows and gives the copy to the adapter. Working on a copy keeps
     * individualListData intact, so later merges and button clicks still start from the full
     * ranking.
     */
    private fun populateIndividualList(indiviallist: ArrayList<LeaderBoardData.LeaderBoardItemData>) {
        isWaveButtonActive = true
        searchType = "individual"
        findViewById<Button>(R.id.buttonOverAll).setTextColor(
            ContextCompat.getColor(this, R.color.black70)
        )
        findViewById<Button>(R.id.buttonActivateWave).setTextColor(
            ContextCompat.getColor(this, R.color.primary)
        )
        findViewById<RecyclerView>(R.id.leaderBoardList).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.leaderBoardYouLayout)?.visibility = View.GONE
        findViewById<RecyclerView>(R.id.overAllList).visibility = View.GONE
        // Clearing all three podium slots first stops slots from an earlier, longer list from
        // lingering when this list fills fewer.
        resetRankPositions()
        val listNewData =
            ArrayList(indiviallist)
        // A list too short to reach a later index fills only the slots it reaches.
        if (listNewData.size > LeaderBoardData.Index.First.value) {
            val firstData = listNewData[LeaderBoardData.Index.First.value]
            initPosition1(firstData)
            if (listNewData.size > LeaderBoardData.Index.Second.value) {
                val secondData = listNewData[LeaderBoardData.Index.Second.value]
                initPosition2(secondData)
            }

            if (listNewData.size > LeaderBoardData.Index.Third.value) {
                val thirdData = listNewData[LeaderBoardData.Index.Third.value]
                initPosition3(thirdData)
            }

            // The ranks shown on the podium are taken out of the list
            if (listNewData.size > LeaderBoardData.Index.Third.value) {
                // Removal goes by each item's position field, not by index. Items with a null
                // position are never removed, whichever threshold is chosen by the list size.
                listNewData.removeAll { item ->
                    item.position?.let { it <= LeaderBoardData.Position.Third.value } == true
                }
            } else if (listNewData.size > LeaderBoardData.Index.Second.value) {
                listNewData.removeAll { item ->
                    item.position?.let { it <= LeaderBoardData.Position.Second.value } == true
                }
            } else if (listNewData.size > LeaderBoardData.Index.First.value) {
                listNewData.removeAll { item ->
                    item.position?.let { it <= LeaderBoardData.Position.First.value } == true
                }
            }

            // Your entry is searched for after the removal. When you sit on the podium, you
            // becomes null and youIndex -1, and the bar stays hidden by the GONE set above.
            you = listNewData.find { it.self == true }.also {
                it?.let {
                    initYouLayout(it)
                }
            }

            // Looking for your index in the list
            youIndex = listNewData.indexOfFirst { it.self == true }
        } else {
            // An empty list clears you so the footer handlers stop showing the bar. showEmptyLabel
            // runs after this list was made visible above, so the list ends up hidden.
            you = null
            youIndex = -1
            showEmptyLabel()
        }

        // Items are set even when the list is empty, replacing any earlier rows with none.
        leaderBoardListAdapter.setItems(listNewData)
        findViewById<RecyclerView>(R.id.leaderBoardList)?.adapter = leaderBoardListAdapter

        // youLayout is shown when you are ranked below the podium and outside the first rows
        you?.let { you ->
            you.position?.also { position ->
                if (position > LeaderBoardData.Position.Third.value) {
                    // Example: youIndex 7 shows the bar, while youIndex 2 hides it because your
                    // row is then among the first rows of the list.
                    if (youIndex < 0 ||
                        youIndex > 4
                    ) {
                        findViewById<ConstraintLayout>(R.id.leaderBoardYouLayout)?.visibility =
                            View.VISIBLE
                    } else {
                        findViewById<ConstraintLayout>(R.id.leaderBoardYouLayout)?.visibility =
                            View.GONE
                    }
                } else {
                    findViewById<ConstraintLayout>(R.id.leaderBoardYouLayout)?.visibility =
                        View.GONE
                }
            }
        }
    }

    /**
     * Mirrors populateIndividualList for the overall ranking. It does not call resetRankPositions
     * itself; the buttonOverAll handler does that before calling it.
     */
    private fun populateOverAllList(overall: ArrayList<LeaderBoardData.LeaderBoardItemData>) {
        isWaveButtonActive = false
        searchType = "overall"
        findViewById<Button>(R.id.buttonOverAll)?.setTextColor(
            ContextCompat.getColor(
                this,
                R.color.primary
            )
        )
        findViewById<Button>(R.id.buttonActivateWave)?.setTextColor(
            ContextCompat.getColor(
                this,
                R.color.black70
            )
        )
        findViewById<RecyclerView>(R.id.overAllList)?.visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.leaderBoardYouLayout)?.visibility = View.GONE
        findViewById<RecyclerView>(R.id.leaderBoardList)?.visibility = View.GONE
        val listNewData = ArrayList(overall)
        if (listNewData.size > LeaderBoardData.Index.First.value) {
            val firstData = listNewData[LeaderBoardData.Index.First.value]
            initPosition1(firstData)
            if (listNewData.size > LeaderBoardData.Index.Second.value) {
                val secondData = listNewData[LeaderBoardData.Index.Second.value]
                initPosition2(secondData)
            }

            if (listNewData.size > LeaderBoardData.Index.Third.value) {
                val thirdData = listNewData[LeaderBoardData.Index.Third.value]
                initPosition3(thirdData)
            }

            // The ranks shown on the podium are taken out of the list
            if (listNewData.size > LeaderBoardData.Index.Third.value) {
                listNewData.removeAll { item ->
                    item.position?.let { it <= LeaderBoardData.Position.Third.value } == true
                }
            } else if (listNewData.size > LeaderBoardData.Index.Second.value) {
                listNewData.removeAll { item ->
                    item.position?.let { it <= LeaderBoardData.Position.Second.value } == true
                }
            } else if (listNewData.size > LeaderBoardData.Index.First.value) {
                listNewData.removeAll { item ->
                    item.position?.let { it <= LeaderBoardData.Position.First.value } == true
                }
            }

            you = listNewData.find { it.self == true }.also {
                it?.let {
                    initYouLayout(it)
                }
            }

            // Looking for your index in the list
            youIndex = listNewData.indexOfFirst { it.self == true }
        } else {
            you = null
            youIndex = -1
            showEmptyLabel()
        }

        overAllListAdapter.setItems(listNewData)
        findViewById<RecyclerView>(R.id.overAllList)?.adapter = overAllListAdapter
        // Reassigning the adapter and notifying makes the overall RecyclerView rebind every row
        // after setItems.
        findViewById<RecyclerView>(R.id.overAllList)?.adapter?.notifyDataSetChanged()

        // youLayout is shown when you are ranked below the podium and outside the first rows
        you?.let { you ->
            you.position?.also { position ->
                if (position > LeaderBoardData.Position.Third.value) {
                    if (youIndex < 0 || youIndex > 4) {
                        findViewById<ConstraintLayout>(R.id.leaderBoardYouLayout)?.visibility =
                            View.VISIBLE
                    } else {
                        findViewById<ConstraintLayout>(R.id.leaderBoardYouLayout)?.visibility =
                            View.GONE
                    }
                } else {
                    findViewById<ConstraintLayout>(R.id.leaderBoardYouLayout)?.visibility =
                        View.GONE
                }
            }
        }
    }

    /**
     * Clears all three podium slots. Each initPosition method makes its own slot visible again.
     */
    private fun resetRankPositions() {
        inVisiblePosition1()
        inVisiblePosition2()
        inVisiblePosition3()
    }

    /**
     * Holds individualNextPage while a search borrows that LiveData for its own paging.
     */
    var individualNextPageSaved: Int? = null

    /**
     * Writes the saved page number back into the view model, including null.
     */
    private fun retrieveSaved() {
        viewModel.individualNextPage.value = individualNextPageSaved
    }

    /**
     * Keeps the individual list's page number before search paging overwrites it.
     */
    private fun saveData() {
        individualNextPageSaved = viewModel.individualNextPage.value
    }

    private fun search(query: String) {
    }

    /**
     * Uses the course theme's primary color as the root background when a theme exists, and
     * R.color.primary otherwise. An alpha of 25 on the drawable's 0 to 255 scale turns that into a
     * faint tint.
     */
    private fun setCourseTheme() {
        val course = userPrefs.course
        val theme =
            if (course?.theme != null) {
                course.theme.getPrimaryColor(
                    this,
                    R.color.primary
                )
            } else {
                ContextCompat.getColor(this, R.color.primary)
            }

        findViewById<ConstraintLayout>(R.id.rootViewAddNewHires)?.setBackgroundColor(theme)
        findViewById<ConstraintLayout>(R.id.rootViewAddNewHires)?.background?.alpha = 25
    }

    /**
     * Each onScrolled of the two normal lists runs its footer handler. RecyclerView also calls
     * onScrolled, with zero deltas, after a layout changes the visible range, so the handlers run
     * when new rows are laid out too.
     */
    private fun setRecyclerViewScrollListener() {
        findViewById<RecyclerView>(R.id.leaderBoardList)?.addOnScrollListener(
            object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    bottomFooterHandlerLeaderBoardList()
                }

                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    val totalItemCount = recyclerView.layoutManager!!.itemCount
                }
            }
        )

        findViewById<RecyclerView>(R.id.overAllList)?.addOnScrollListener(
            object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    bottomFooterHandlerOverAllList()
                }

                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    val totalItemCount = recyclerView.layoutManager!!.itemCount
                }
            }
        )
    }

    /**
     * Pages the search list only when four conditions hold: no load is in progress, the first
     * results have been shown (isFirstTime false), search mode is on, and the last completely
     * visible row is the last item.
     */
    private fun setRecyclerViewScrollListenerForSearch() {
        findViewById<RecyclerView>(R.id.leaderBoardListSearch)?.addOnScrollListener(
            object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    linearLayoutManagerLeaderBoardSearch.let { layoutManager ->
                        if (layoutManager != null) {
                            val visibleItemCount = layoutManager.childCount
                            val totalItemCount = layoutManager.itemCount
                            val pastVisiblesItems =
                                layoutManager.findFirstVisibleItemPosition()

                            if (!leaderBoardListSearchAdapter.isLoading) {
                                if (!isFirstTime) {
                                    if (this@LeaderBoardActivity.isInSearchMode) {
                                        if (layoutManager.findLastCompletelyVisibleItemPosition() ==
                                            leaderBoardListSearchAdapter.getItems().size - 1
                                        ) {
                                            loadMoreSearched()
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    val totalItemCount = recyclerView.layoutManager!!.itemCount
                }
            }
        )
    }

    /**
     * Shows the story name and loads its image with Glide using a cross-fade. The same placeholder
     * drawable is shown while loading and on error.
     */
    private fun setStory(it: LeaderBoardData.LeaderBoardStory) {
        findViewById<ThemingTextView>(R.id.storyName).text = it.name
        Glide.with(this)
            .load(it.imageUrl)
            .apply(RequestOptions().placeholder(R.drawable.placeholder_image).error(R.drawable.placeholder_image))
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(findViewById<AppCompatImageView>(R.id.storyImage))
    }

    /**
     * Brings back whichever ranking was active before the search, chosen by isWaveButtonActive.
     * The search adapter's list is emptied in place, with no notify call here.
     */
    private fun shiftToNormal() {
        findViewById<RecyclerView>(R.id.leaderBoardListSearch)?.visibility = View.GONE
        if (isWaveButtonActive) {
            findViewById<RecyclerView>(R.id.leaderBoardList)?.visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.overAllList)?.visibility = View.GONE
        } else {
            findViewById<RecyclerView>(R.id.leaderBoardList)?.visibility = View.GONE
            findViewById<RecyclerView>(R.id.overAllList)?.visibility = View.VISIBLE
        }

        leaderBoardListSearchAdapter.getItems().clear()
    }

    /**
     * Shows only the search list. removeAllViewsInLayout drops its child views without requesting
     * a new layout pass.
     */
    private fun shiftToSearch() {
        findViewById<RecyclerView>(R.id.leaderBoardListSearch)?.visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.leaderBoardList)?.visibility = View.GONE
        findViewById<RecyclerView>(R.id.overAllList)?.visibility = View.GONE
        findViewById<RecyclerView>(R.id.leaderBoardListSearch)?.removeAllViewsInLayout()
    }

    /**
     * Each show method refills its sheet from the profile before expanding it, so the sheet opens
     * with that profile's data.
     */
    private fun showBottomSheetHowToEarn(profile: LeaderboardProfile) {
        initBottomSheetHowToEarn(profile = profile)
        BottomSheetBehavior.from(findViewById<ConstraintLayout>(R.id.bottomSheetLeaderBoardHowToEarn))?.run {
            state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    private fun showBottomSheetPointsHistory(profile: LeaderboardProfile) {
        initPointHistoryBottomSheet(profile = profile)
        BottomSheetBehavior.from(findViewById<ConstraintLayout>(R.id.bottomSheetLeaderBoardPointHistory))?.run {
            state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    internal fun showBottomSheetProfile(profile: LeaderboardProfile) {
        initBottomSheetProfile(profile = profile)
        BottomSheetBehavior.from(findViewById<ConstraintLayout>(R.id.bottomSheetLeaderBoardProfile))?.run {
            state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    internal fun showBottomSheetYourPoints(profile: LeaderboardProfile) {
        initBottomSheetYourPoints(profile = profile)
        BottomSheetBehavior.from(findViewById<ConstraintLayout>(R.id.bottomSheetLeaderBoardYourPoints))?.run {
            state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    /**
     * Hides both ranking lists behind the empty label. Only the two ranking button handlers hide
     * the label again.
     */
    private fun showEmptyLabel() {
        findViewById<TextView>(R.id.emptyListTextLeaderBoard)?.visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.overAllList)?.visibility = View.GONE
        findViewById<RecyclerView>(R.id.leaderBoardList)?.visibility = View.GONE
    }

    /**
     * Clearing isIndividualFirstPage before the request stops a second scroll to the bottom from
     * sending another one. The individualList observer sets the flag back when data arrives.
     */
    private fun startLoadingMorePages() {
        isIndividualFirstPage = false
        userprefs.course?.let {
            viewModel.getLeaderBoardIndividualData(it.id, searchType)
        }
    }

    /**
     * Works like startLoadingMorePages for the overall ranking. The overallList observer resets
     * the flag when data arrives.
     */
    private fun startLoadingMorePagesOverAll() {
        isOverAllFirstPage = false
        userprefs.course?.let {
            viewModel.getLeaderBoardOverAllData(it.id, searchType)
        }
    }

    /**
     * Registers every observer that turns view model output into UI changes. onCreate calls it
     * before the first request so no result arrives unobserved.
     */
    private fun subscribe() {
        viewModel.individualList.observeNonNull(this) { list ->
            val individualList = list as ArrayList<LeaderBoardData.LeaderBoardItemData>
            individualListData = individualList
            isIndividualFirstPage = true
            // A fresh individual list re-enables the start-over branch of loadMore and redraws the
            // podium and the list at once.
            populateIndividualList(individualList)
        }

        // Only stores the overall list and resets its first-page flag. Nothing on screen changes
        // until buttonOverAll is clicked.
        viewModel.overallList.observeNonNull(this) { list ->
            overAllListData = list as ArrayList<LeaderBoardData.LeaderBoardItemData>
            isOverAllFirstPage = true
        }

        // Trailing rows are removed before the page is appended: the see-more row first if it is
        // shown, then the loader row if loading. Each is taken to be the last item at that moment.
        // showSeeMore is then cleared, so later pages remove only the loader row.
        viewModel.individualListNextPage.observeNonNull(this) { list ->
            val nextPage = list as ArrayList<LeaderBoardData.LeaderBoardItemData>
            // Remove seemore
            if (leaderBoardListAdapter.showSeeMore) {
                leaderBoardListAdapter.getItems().removeAt(leaderBoardListAdapter.getItems().size - 1)
            }
            if (leaderBoardListAdapter.isLoading) {
                leaderBoardListAdapter.getItems().removeAt(leaderBoardListAdapter.getItems().size - 1)
            }
            leaderBoardListAdapter.showSeeMore = false
            leaderBoardListAdapter.showNextPageItems(nextPage)
        }

        // Shows the number of days from getDaysLeft for the due date, followed by the days label.
        viewModel.dueDate.observeNonNull(this) { dueDate ->
            val daysLeft = getDaysLeft(dueDate)
            findViewById<ThemingTextView>(R.id.daysLeftText)?.text =
                "$daysLeft ${getString(R.string.checklist_item_days)}"
        }

        viewModel.wave.observeNonNull(this) { wave ->
            findViewById<ThemingTextView>(R.id.waveText)?.text =
                "${getString(R.string.wave)} $wave"
        }

        viewModel.story.observeNonNull(this) {
            setStory(it)
        }

        // Shows the leaderboard summary only while the view model reports a wave.
        viewModel.isWaveAvailable.observeNonNull(this) {
            if (it) {
                findViewById<ConstraintLayout>(R.id.leaderBoardSummary)?.visibility =
                    View.VISIBLE
            } else {
                findViewById<ConstraintLayout>(R.id.leaderBoardSummary)?.visibility =
                    View.GONE
            }
        }

        // New search results replace the search list and clear isFirstTime so scroll paging can
        // start. loadMoreSearched then immediately asks for the next page, but only when
        // individualNextPage is non-null.
        viewModel.individualSearchedList.observeNonNull(this) { searchedList ->
            leaderBoardListSearchAdapter.setItems(searchedList as ArrayList<LeaderBoardData.LeaderBoardItemData>)
            findViewById<RecyclerView>(R.id.leaderBoardListSearch)?.adapter =
                leaderBoardListSearchAdapter
            isFirstTime = false
            loadMoreSearched()
        }

        // Overall search results take the same path into the same search adapter.
        viewModel.overAllSearchedList.observeNonNull(this) { searchedList ->
            leaderBoardListSearchAdapter.setItems(searchedList as ArrayList<LeaderBoardData.LeaderBoardItemData>)
            findViewById<RecyclerView>(R.id.leaderBoardListSearch)?.adapter =
                leaderBoardListSearchAdapter
            isFirstTime = false
            loadMoreSearched()
        }

        // Drops the loader row first when a load was in progress, then appends the new page to the
        // search list.
        viewModel.individualSearchedListNextPage.observeNonNull(this) { searchedListNextPage ->
            val nextPage = searchedListNextPage as ArrayList<LeaderBoardData.LeaderBoardItemData>
            if (leaderBoardListSearchAdapter.isLoading) {
                leaderBoardListSearchAdapter.getItems().removeAt(leaderBoardListSearchAdapter.getItems().size - 1)
            }
            leaderBoardListSearchAdapter.showNextPageItems(nextPage)
        }

        // Merges a loaded chunk into overAllListData: append, keep the first item for each
        // position so held rows win over new ones, and sort by position. It then clicks
        // buttonOverAll so that button's handler redraws. Example: held positions 1, 2, 3 plus new
        // 3, 4 give 1, 2, 3, 4 with the old 3. Items with a null position collapse to one and sort
        // first, because compareBy puts null before any value.
        viewModel.loadingWithOverAllList.observeNonNull(this) { overAllList ->
            val newItems = overAllList as ArrayList<LeaderBoardData.LeaderBoardItemData>
            val currentOverAllList = overAllListData
            currentOverAllList?.addAll(newItems)
            val distinctList =
                currentOverAllList?.distinctBy { it.position } as ArrayList<LeaderBoardData.LeaderBoardItemData>
            overAllListData = ArrayList(distinctList.sortedWith(compareBy { it.position }))
            findViewById<Button>(R.id.buttonOverAll).performClick()
        }

        // Applies the same merge to individualListData, then clicks buttonActivateWave so the
        // individual ranking is redrawn.
        viewModel.loadingWithIndividualList.observeNonNull(this) { indiList ->
            val newItems = indiList as ArrayList<LeaderBoardData.LeaderBoardItemData>
            val currentIndividualList = individualListData
            currentIndividualList?.addAll(newItems)
            val distinctList =
                currentIndividualList?.distinctBy { it.position } as ArrayList<LeaderBoardData.LeaderBoardItemData>
            individualListData = ArrayList(distinctList.sortedWith(compareBy { it.position }))
            findViewById<Button>(R.id.buttonActivateWave).performClick()
        }

        // A report of no search results hides both ranking lists and shows the empty label.
        viewModel.searchResultAvailable.observeNonNull(this) {
            if (!it) {
                showEmptyLabel()
            }
        }

        // Toggles the loader animation for every loading change, start or end. Each change also
        // stops the swipe-refresh spinner.
        viewModel.loading.observeNonNull(this) {
            if (it) {
                findViewById<LottieView>(R.id.leaderBoardLoader)?.visibility = View.VISIBLE
            } else {
                findViewById<LottieView>(R.id.leaderBoardLoader)?.visibility = View.INVISIBLE
            }

            findViewById<SwipeRefreshLayout>(R.id.leaderBoardSwipeLayout)?.isRefreshing = false
        }
    }

    private fun updateList(queryString: String) {
    }

    /**
     * Makes the first slot's name, points and card visible again after resetRankPositions hid
     * them.
     */
    private fun visiblePosition1() {
        findViewById<ThemingTextView>(R.id.firstPositionName)?.visibility = View.VISIBLE
        findViewById<ThemingTextView>(R.id.firstPositionPoints)?.visibility =
            View.VISIBLE
        findViewById<CardView>(R.id.position1)?.visibility = View.VISIBLE
    }

    private fun visiblePosition2() {
        findViewById<ThemingTextView>(R.id.secondPositionName)?.visibility =
            View.VISIBLE
        findViewById<ThemingTextView>(R.id.secondPositionPoints)?.visibility =
            View.VISIBLE
        findViewById<CardView>(R.id.position2)?.visibility = View.VISIBLE
    }

    private fun visiblePosition3() {
        findViewById<ThemingTextView>(R.id.thirdPositionName)?.visibility = View.VISIBLE
        findViewById<ThemingTextView>(R.id.thirdPositionPoints)?.visibility =
            View.VISIBLE
        findViewById<CardView>(R.id.position3)?.visibility = View.VISIBLE
    }

    /**
     * True until loading further pages of the individual list has been started;
     * set back to true whenever a new individual list arrives.
     */
    private var isIndividualFirstPage = true

    /**
     * Same as isIndividualFirstPage, for the overall list
     */
    private var isOverAllFirstPage = true
    /**
     * Index of your row in the list handed to the adapter after podium removal, or -1 when you are
     * absent. Both footer handlers read it.
     */
    private var youIndex: Int = -1
    /**
     * The current search text. Empty means normal mode; it is set by the search view and cleared
     * when the view collapses.
     */
    private var queryString = ""
    /**
     * Derived only from queryString, so expanding the search view alone does not count as
     * searching.
     */
    val isInSearchMode: Boolean
        get() = queryString.isNotEmpty()

    /**
     * First time stands for if searching first page was loaded or not
     */
    private var isFirstTime = true

    /**
     * Builds the screen in a fixed order: toolbar, then the three lists with their layout managers
     * stored in fields, then scroll listeners, sheet lists and observers. The refresh and button
     * handlers come next, and the first data request for the current course comes last. Nothing is
     * requested when userprefs.course is null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_leader_board)
        // Clears the activity title so that only the toolbarTitle view shows text.
        title = ""
        findViewById<TextView>(R.id.toolbarTitle)?.text = getString(R.string.leaderboard_string)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<RecyclerView>(R.id.leaderBoardList)?.setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.leaderBoardList)?.setItemViewCacheSize(20)
        linearLayoutManagerLeaderBoard =
            LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        findViewById<RecyclerView>(R.id.leaderBoardList)?.layoutManager =
            linearLayoutManagerLeaderBoard
        findViewById<RecyclerView>(R.id.leaderBoardList)?.adapter = leaderBoardListAdapter

        findViewById<RecyclerView>(R.id.overAllList)?.setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.overAllList)?.setItemViewCacheSize(20)
        linearLayoutManagerOverAllList =
            LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        findViewById<RecyclerView>(R.id.overAllList)?.layoutManager =
            linearLayoutManagerOverAllList
        findViewById<RecyclerView>(R.id.overAllList)?.adapter = overAllListAdapter

        findViewById<RecyclerView>(R.id.leaderBoardListSearch)?.setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.leaderBoardListSearch)?.setItemViewCacheSize(20)
        linearLayoutManagerLeaderBoardSearch =
            LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        findViewById<RecyclerView>(R.id.leaderBoardListSearch)?.layoutManager =
            linearLayoutManagerLeaderBoardSearch
        findViewById<RecyclerView>(R.id.leaderBoardListSearch)?.adapter =
            leaderBoardListSearchAdapter

        // Added after the layout managers are stored, because the handlers read those fields and
        // skip work while they are null.
        setRecyclerViewScrollListener()
        setRecyclerViewScrollListenerForSearch()

        // Set Adapter for profile bottom sheet
        initProfileWaveList()

        // Set Adapter for point history bottom sheet
        initPointHistoryWaveList()

        // Set Adapter for your points bottom sheet
        initProfileRecentPointActivityList()

        // Set Adapter for How to earn bottom sheet
        initHowToEarnList()

        subscribe()

        // Pull-to-refresh requests all leaderboard data again for the current course. The loading
        // observer stops the spinner once loading state changes.
        findViewById<SwipeRefreshLayout>(R.id.leaderBoardSwipeLayout)?.setOnRefreshListener {
            userprefs.course?.let {
                viewModel.getLeaderBoardData(courseId = it.id)
            }
        }

        findViewById<ConstraintLayout>(R.id.leaderBoardYouLayout)?.visibility = View.GONE
        findViewById<Button>(R.id.buttonActivateWave)?.visibility = View.VISIBLE
        findViewById<Button>(R.id.buttonOverAll)?.visibility = View.VISIBLE
        // Clears the podium and, if an individual list is held, hides the empty label and
        // repopulates from it. With no data yet, the podium just stays cleared.
        findViewById<Button>(R.id.buttonActivateWave).setOnClickListener {
            resetRankPositions()
            individualListData?.let { individualListData ->
                findViewById<TextView>(R.id.emptyListTextLeaderBoard)?.visibility = View.GONE
                populateIndividualList(individualListData)
            }
        }
        // Clears the podium and, if an overall list is held, hides the empty label and repopulates
        // from it. The merge observer calls this handler through performClick.
        findViewById<Button>(R.id.buttonOverAll).setOnClickListener {
            resetRankPositions()

            overAllListData?.let { overAllListData ->
                findViewById<TextView>(R.id.emptyListTextLeaderBoard)?.visibility = View.GONE
                populateOverAllList(overAllListData)
            }
        }

        userprefs.course?.let {
            viewModel.getLeaderBoardData(courseId = it.id)
        }
    }

    /**
     * Takes the first menu item as the search item. initSearchView depends on that field, so it
     * runs last.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.menu_leaderboard, menu)
        searchViewMenuItem = menu.getItem(0)
        menu.setMenuIconsColors(course, this)
        initSearchView()
        return true
    }

    /**
     * Runs the base theming, then re-tints the close icon and the toolbar title with the theme's
     * contrast color.
     */
    override fun setTheme(theme: CustomTheme) {
        super.setTheme(theme)
        changeNavigationIcon(theme = theme)
        findViewById<TextView>(R.id.toolbarTitle)?.setTextColor(
            theme.getPrimaryContrastColor(
                this,
                R.color.textColor
            )
        )
    }
}
