/*
 * Shows a full-screen bottom-sheet dialog that renders an HTML message with tag markers, first
 * growing a circle from given screen coordinates and then fading and scaling in a card. The
 * message, coordinates and optional DirectLink travel through the fragment arguments or saved
 * state into fields in onCreate, and onViewCreated renders the text, sets starting view properties
 * in initLayout and then runs showInfo. Swipes up or down, the back button and taps on the circle
 * all call hideInfo, which animates out and dismisses when the last circle animation ends. Taps on
 * tags in the text arrive in onClick, are matched against the DirectLink entries, and lead to
 * openInfoItem, which fetches the category through infoService and opens a profile or item screen.
 */
package com.taltaza.io.views.fragments.pages

import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton

import androidx.cardview.widget.CardView
import androidx.dynamicanimation.animation.DynamicAnimation

import com.taltaza.io.R
import com.taltaza.io.extensions.HtmlTextView
import com.taltaza.io.extensions.getDpiTopx
import com.taltaza.io.getGraph
import com.taltaza.io.models.DirectLink
import com.taltaza.io.models.Info
import com.taltaza.io.models.InformationCategory
import com.taltaza.io.models.InformationCategory.Type.Faq
import com.taltaza.io.models.InformationCategory.Type.Glossary
import com.taltaza.io.models.InformationCategory.Type.People
import com.taltaza.io.models.Response
import com.taltaza.io.models.User
import com.taltaza.io.util.animate
import com.taltaza.io.util.getInfoCategoryType
import com.taltaza.io.util.prepareTagsHavingEnds
import com.taltaza.io.views.activities.InformationItemActivity
import com.taltaza.io.views.activities.ProfileActivity
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import com.github.pwittchen.swipe.library.Swipe
import com.github.pwittchen.swipe.library.SwipeListener

import com.pawegio.kandroid.runDelayed

/**
 * Bottom-sheet dialog that also receives tag taps from its HtmlTextView through
 * GlossaryTagListener.onClick.
 */
class InformationFragment : BottomSheetDialogFragment(), GlossaryTagListener {

    /**
     * Raw message with tag markers; when null, onViewCreated returns early and nothing is rendered
     * or animated.
     */
    private var message: String? = null
    private var directLink: DirectLink? = null
    /**
     * Screen position for the circle: index 0 is used as x and index 1 as y in showInfo.
     */
    private var coords: IntArray? = null
    /**
     * Created in onCreate, before any view exists, so the root touch listener set in onCreateView
     * can dereference it.
     */
    private var swipe: Swipe? = null

    companion object {
        private const val ARG_MESSAGE = "message"
        private const val ARG_POS = "argpos"
        private const val ARG_DIRECT_LINK = "argdirectlink"

        /**
         * Packs the values under the same keys that onSaveInstanceState uses, so
         * setValuesFromBundle reads both kinds of bundle the same way; directLink may be null.
         */
        fun newInstance(message: String, directLink: DirectLink? = null, coords: IntArray) =
            InformationFragment().apply {
                val bundle = Bundle()
                bundle.putString(ARG_MESSAGE, message)
                bundle.putIntArray(ARG_POS, coords)
                bundle.putParcelable(ARG_DIRECT_LINK, directLink)
                arguments = bundle
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The style is set before super.onCreate so that the dialog is built without a frame and
        // with the full-screen theme.
        setStyle(STYLE_NO_FRAME, R.style.FullScreenDialogStyle)
        initSwipe()

        super.onCreate(savedInstanceState)
        // Saved state wins over the arguments, so a recreated fragment restores the values it
        // wrote in onSaveInstanceState.
        setValuesFromBundle(savedInstanceState ?: arguments)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        dialog?.window?.apply {
            // A ColorDrawable with colour 0 is fully transparent, so only the circle and card show
            // over the screen behind.
            setBackgroundDrawable(ColorDrawable(0))
            navigationBarColor =
                    androidx.core.content.ContextCompat.getColor(requireContext(), R.color.black100)
        }
        // Disable status bar
        dialog?.window?.decorView?.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_FULLSCREEN)

        val view = inflater.inflate(R.layout.fragment_page_information, container, false)
        // Returning true consumes every touch that reaches the root, so Swipe sees the whole
        // gesture from down to up and can detect its direction.
        view.setOnTouchListener { _, event ->
            swipe!!.dispatchTouchEvent(event)
            true
        }
        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(ARG_MESSAGE, message)
        outState.putIntArray(ARG_POS, coords)
        outState.putParcelable(ARG_DIRECT_LINK, directLink)
    }

    private fun initSwipe() {
        swipe = Swipe()
        // Only completed swipes up and down close the dialog; every other callback is left empty.
        swipe!!.setListener(object : SwipeListener {
            override fun onSwipedUp(event: MotionEvent) {
                hideInfo()
            }

            override fun onSwipedRight(event: MotionEvent) {
            }

            override fun onSwipingLeft(event: MotionEvent) {
            }

            override fun onSwipedLeft(event: MotionEvent) {
            }

            override fun onSwipingDown(event: MotionEvent) {
            }

            override fun onSwipingRight(event: MotionEvent) {
            }

            override fun onSwipingUp(event: MotionEvent) {
            }

            override fun onSwipedDown(event: MotionEvent) {
                hideInfo()
            }
        })
    }

    /**
     * Forwards the dismissal to the host activity when it implements
     * DialogInterface.OnDismissListener, so the activity can react when the dialog closes.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        val activity = this.activity
        if (activity is DialogInterface.OnDismissListener) {
            activity.onDismiss(dialog)
        }
    }

    /**
     * The card animates out first, and the circle animations start only inside the block passed to
     * runDelayed. dismiss() is reached only through the listener on the last circle animation, never
     * directly.
     */
    private fun hideInfo() {
        activity?.apply {
            animate(
                    this,
                    view?.findViewById<View>(R.id.infoCard),
                    0f,
                    1f,
                    250f,
                    DynamicAnimation.ALPHA
            ).start()

            runDelayed(50) {
                animate(
                        this,
                        view?.findViewById<View>(R.id.infoCircle),
                        0.5f,
                        1f,
                        800f,
                        DynamicAnimation.ALPHA
                ).start()
                animate(
                        this,
                        view?.findViewById<View>(R.id.infoCircle),
                        0f,
                        1f,
                        800f,
                        DynamicAnimation.SCALE_X
                ).start()
                // The end listener sits only on the SCALE_Y animation, so dismiss() runs once,
                // when that animation ends, rather than once for each circle animation.
                animate(
                        this,
                        view?.findViewById<View>(R.id.infoCircle),
                        0f,
                        1f,
                        800f,
                        DynamicAnimation.SCALE_Y
                ).addEndListener { _, _, _, _ ->
                    dismiss()
                }.start()
            }
        }
    }

    /**
     * Puts the views into the starting state that showInfo animates from: the card is invisible
     * and scaled to 0.3, and the circle is scaled to zero. It must run before showInfo, as
     * onViewCreated does.
     */
    private fun initLayout() {
        view?.findViewById<CardView>(R.id.infoCard)?.alpha = 0f
        view?.findViewById<CardView>(R.id.infoCard)?.scaleX = 0.3f
        view?.findViewById<CardView>(R.id.infoCard)?.scaleY = 0.3f

        view?.findViewById<View>(R.id.infoCircle)?.scaleX = 0f
        view?.findViewById<View>(R.id.infoCircle)?.scaleY = 0f

        view?.findViewById<ImageButton>(R.id.backButtonInfoFragment)?.setOnClickListener {
            hideInfo()
        }

        view?.findViewById<View>(R.id.infoCircle)?.setOnClickListener {
            hideInfo()
        }
    }

    /**
     * Reads all three values from whichever bundle onCreate passes; when the bundle is null,
     * message and directLink become null.
     */
    private fun setValuesFromBundle(bundle: Bundle?) {
        message = bundle?.getString(ARG_MESSAGE)
        // A missing array becomes an empty array rather than null.
        coords = bundle?.getIntArray(ARG_POS) ?: IntArray(0)
        directLink = bundle?.getParcelable(ARG_DIRECT_LINK)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The local copy shadows the field so that the rest of the method works with a non-null
        // String.
        val message = message ?: return
        // Prepare the pfl, fl and gl tags before rendering the text
        var dMessage =
                message.prepareTagsHavingEnds("pfl")

        dMessage =
                dMessage.prepareTagsHavingEnds("fl")

        dMessage =
                dMessage.prepareTagsHavingEnds("gl")

        // Tag taps in the rendered text are delivered to this fragment's onClick.
        view.findViewById<HtmlTextView>(R.id.informationView)
                ?.setGlossaryTagClickListener(this)
        view.findViewById<HtmlTextView>(R.id.informationView)?.setHtmlText(dMessage)
        // LinkMovementMethod makes the link spans in the text respond to taps.
        view.findViewById<HtmlTextView>(R.id.informationView)?.movementMethod =
                LinkMovementMethod.getInstance()

        initLayout()
        showInfo()
    }

    fun showInfo() {
        // The circle is placed relative to the stored coordinates, for example coords (100, 300)
        // give translationX 100 minus getDpiTopx(2) and translationY 300 plus getDpiTopx(48).
        val coords = coords ?: intArrayOf(0, 0)
        view?.findViewById<View>(R.id.infoCircle)!!.translationX =
                coords[0].toFloat() - getDpiTopx(2)
        view?.findViewById<View>(R.id.infoCircle)!!.translationY =
                coords[1].toFloat() + getDpiTopx(48)

        activity?.apply {
            // The circle's two scale animations start at once, while the card waits for the
            // delayed block below.
            animate(
                    this,
                    view?.findViewById<View>(R.id.infoCircle),
                    80f,
                    1f,
                    800f,
                    DynamicAnimation.SCALE_X
            ).start()

            animate(
                    this,
                    view?.findViewById<View>(R.id.infoCircle),
                    80f,
                    1f,
                    800f,
                    DynamicAnimation.SCALE_Y
            ).start()

            // The card animations start only inside the block passed to runDelayed, after the circle
            // animations have been started.
            runDelayed(220) {
                animate(
                        this,
                        view?.findViewById<View>(R.id.infoCard),
                        1f,
                        0.75f,
                        1500f,
                        DynamicAnimation.ALPHA
                ).start()

                animate(
                        this,
                        view?.findViewById<View>(R.id.infoCard),
                        1f,
                        0.75f,
                        1500f,
                        DynamicAnimation.SCALE_X
                ).start()

                animate(
                        this,
                        view?.findViewById<View>(R.id.infoCard),
                        1f,
                        0.75f,
                        1500f,
                        DynamicAnimation.SCALE_Y
                ).start()
            }
        }
    }

    override fun onClick(text: String) {
        when {
            // Entries in name are checked before those in description, so when the same text
            // appears in both, the name entry is used; within one list the first matching entry
            // wins. A null directLink or list counts as no match.
            directLink?.name?.any { it.replaceWith == text } ?: false -> {
                val data = directLink?.name?.first { it.replaceWith == text }
                val type = data?.word?.getInfoCategoryType()
                val refId = data?.informationCategoryId
                // When the category id or the resolved type is missing, the tap is ignored.
                if (refId != null && type != null) {
                    // Each branch passes only the id that belongs to its type and null for the
                    // other two.
                    when (type) {
                        People -> {
                            val refPeopleId = data?.peopleId
                            this.openInfoItem(refId, type, refPeopleId, null, null)
                        }
                        Faq -> {
                            val refFaqId = data?.faqId
                            this.openInfoItem(refId, type, null, refFaqId, null)
                        }
                        Glossary -> {
                            val refGlossaryId = data?.glossaryId
                            this.openInfoItem(refId, type, null, null, refGlossaryId)
                        }
                        else -> {
                        }
                    }
                }
            }

            // Reached only when no name entry matched; it uses the same lookup and dispatch,
            // applied to the description entries.
            directLink?.description?.any { it.replaceWith == text } ?: false -> {
                val data = directLink?.description?.first { it.replaceWith == text }
                val type = data?.word?.getInfoCategoryType()
                val refId = data?.informationCategoryId
                if (refId != null && type != null) {
                    when (type) {
                        People -> {
                            val refPeopleId = data?.peopleId
                            this.openInfoItem(refId, type, refPeopleId, null, null)
                        }
                        Faq -> {
                            val refFaqId = data?.faqId
                            this.openInfoItem(refId, type, null, refFaqId, null)
                        }
                        Glossary -> {
                            val refGlossaryId = data?.glossaryId
                            this.openInfoItem(refId, type, null, null, refGlossaryId)
                        }
                        else -> {
                        }
                    }
                }
            }
        }
    }


    /**
     * Open the Information Item specified by [refInfoCategoryId], [refPeopleId], [refFaqId],
     * [refGlossaryId].
     */
    @Suppress("LABEL_NAME_CLASH")
    private fun openInfoItem(
            refInfoCategoryId: Long,
            type: InformationCategory.Type,
            refPeopleId: Long?,
            refFaqId: Long?,
            refGlossaryId: Long?
    ) {
        context?.apply {
            // The category id is sent as a String with an empty second argument, and the lambda
            // handles the response whenever the fetch completes.
            getGraph(this)?.infoService?.fetchCategory(
                    refInfoCategoryId.toString(),
                    "", fun(
                    response: Response<Info>
            ) {
                response.data?.apply {
                    when (type) {
                        People -> {
                            // Each return here leaves only the response callback, so when no
                            // person, FAQ or glossary entry matches the requested id, nothing
                            // opens.
                            val user = this.people?.firstOrNull { it.id == refPeopleId }
                                    ?: return
                            openProfileActivity(user)
                        }
                        Faq -> {
                            val faq = this.faq?.firstOrNull { it.id == refFaqId } ?: return
                            // Inside the callback, context is read again from the fragment, so
                            // when the fragment has been detached by the time the response
                            // arrives, the callback returns without starting anything.
                            InformationItemActivity.startActivity(context ?: return, faq, "FAQ")
                        }
                        Glossary -> {
                            val glossary =
                                    this.glossary?.firstOrNull { it.id == refGlossaryId } ?: return
                            InformationItemActivity.startActivity(
                                    context ?: return,
                                    glossary,
                                    "Glossary"
                            )
                        }
                        else -> {
                        }
                    }
                }
            }
            )
        }
    }

    /**
     * Open the profile activity for given [user]
     */
    internal fun openProfileActivity(user: User) {
        context?.apply {
            ProfileActivity()
            // The profile screen receives the user under InformationItemActivity's ARG_USER key.
            val intent = Intent(this, ProfileActivity::class.java)
            intent.putExtra(InformationItemActivity.ARG_USER, user)
            // The "isself" flag is true when the id of the user stored in userPrefs equals this
            // user's id, so the profile can tell the signed-in user's own page apart.
            intent.putExtra(
                    "isself",
                    getGraph(this).userPrefs.user?.id == user.id
            )
            startActivity(intent)
        }
    }
}
