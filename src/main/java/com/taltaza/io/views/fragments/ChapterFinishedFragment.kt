/*
 * Shows a full-screen dialog when a chapter ends, with one randomly picked title, text and image
 * and the name of the next chapter. The next chapter's id and name travel in the arguments set by
 * newInstance and are copied into fields in onAttach, before the view exists. After the view is
 * created, initLayout wires the close button and logs an analytics event, and showInfo fills the
 * card and wires the continue and dashboard buttons, which act on the host only when it is a
 * PagesActivity. The shown flag makes show a no-op until onDismiss clears it.
 */
package com.taltaza.io.views.fragments

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentManager
import com.taltaza.io.R
import com.taltaza.io.data.UserPrefsInterface
import com.taltaza.io.extensions.onClick
import com.taltaza.io.getGraph
import com.taltaza.io.views.activities.MainActivity
import com.taltaza.io.views.activities.PagesActivity
import com.taltaza.io.views.widgets.PrimaryButtonView
import com.taltaza.io.views.widgets.ThemingTextView
import com.taltaza.io.views.widgets.ThemingTextViewLight

class ChapterFinishedFragment : AppCompatDialogFragment(), View.OnKeyListener {
    companion object {
        const val ARG_NEXT_CHAPTER_ID = "arg_next_chapter_id"
        const val ARG_NEXT_CHAPTER_NAME = "arg_next_chapger_name"

        /**
         * A null id is stored as -1; a null name is stored as null, and onAttach then keeps the
         * empty default.
         */
        fun newInstance(followUpChapterId: Long?, followUpChapterName: String?): ChapterFinishedFragment {
            return ChapterFinishedFragment().apply {
                val bundle = Bundle().apply {
                    putLong(ARG_NEXT_CHAPTER_ID, followUpChapterId ?: -1L)
                    putString(ARG_NEXT_CHAPTER_NAME, followUpChapterName)
                }
                arguments = bundle
            }
        }
    }

    /**
     * Stays -1 when newInstance got a null id or when the fragment has no arguments.
     */
    var followUpChapterId: Long = -1
    var followUpChapterName: String = ""

    /**
     * Resolved once on first access; if there is no context at that moment it caches null for the
     * fragment's lifetime.
     */
    private val userPrefs: UserPrefsInterface? by lazy { getGraph(context ?: return@lazy null)?.userPrefs }

    private var shown: Boolean = false;

    /**
     * Any negative position gives an empty string; otherwise the position must be below the array
     * length or the lookup throws.
     */
    private fun getDescription(position: Int): String {
        return if (position > -1) {
            getResources().getStringArray(R.array.chapter_finished_descriptions)[position]
        } else
            ""
    }

    /**
     * The name is one-based, so position 0 looks up "chapter_finished_1" and 3 looks up
     * "chapter_finished_4"; getIdentifier returns 0 when no such drawable exists.
     */
    private fun getImageResourceId(position: Int): Int {
        return getResources().getIdentifier(
            "chapter_finished_" + (position + 1),
            "drawable",
            getContext()?.getPackageName()
        )
    }

    /**
     * The range is inclusive, giving one of four values, so the title and description arrays need
     * at least four entries.
     */
    private fun getRandomId(): Int {
        return (0..3).random()
    }

    private fun getTitle(position: Int): String {
        return if (position > -1) {
            getResources().getStringArray(R.array.chapter_finished_titles)[position]
        } else
            ""
    }

    private fun initLayout() {
        view?.findViewById<ImageView?>(R.id.buttonCloseChapterFinished)?.onClick {
            // Passes the host's own launching intent back as the result data.
            requireActivity().setResult(Activity.RESULT_OK, requireActivity().intent)
            ActivityCompat.finishAfterTransition(requireActivity())
        }

        context?.let {
            // The bare return leaves initLayout when the context is null, so the event is logged
            // only when a context is present, once per view creation.
            getGraph(context ?: return)?.analyticsService?.logAnalyticsEvent(
                context?: return@let,
                "show_chapter_finished")
        }
    }

    private fun showInfo() {
        // One index is picked, so the title, text and image all come from the same position.
        val randomId = getRandomId()
        view?.findViewById<ThemingTextView?>(R.id.cardTitle)?.text = getTitle(randomId)
        view?.findViewById<ThemingTextViewLight?>(R.id.cardLongText)?.text =
            getDescription(randomId)
        view?.findViewById<ImageView?>(R.id.cardImage)
            ?.setImageResource(getImageResourceId(randomId))
        view?.findViewById<ThemingTextViewLight?>(R.id.followUpChapterTitle)?.let {
            it.text = followUpChapterName
        }
        // The dialog is dismissed first, and moving on to the next chapter happens only when the
        // host is a PagesActivity.
        view?.findViewById<PrimaryButtonView?>(R.id.continueButton)?.onClick {
            this.dismiss()
            val activity = activity ?: return@onClick
            if (activity is PagesActivity)
                activity.gotoNextChapter()
        }

        // MainActivity is started from any host, but only a PagesActivity host is finished
        // afterwards; other hosts stay open.
        view?.findViewById<ThemingTextViewLight?>(R.id.goToDashboardButton)?.onClick {
            this.dismiss()
            activity?.also {
                it.startActivity(Intent(it, MainActivity::class.java))
            }
            // Close PagesActivity
            val activity = this.activity ?: return@onClick
            if (activity is PagesActivity)
                activity.finish()
        }
    }

    /**
     * A name is copied only when the argument is non-null, so a missing name leaves the empty
     * default.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        arguments?.also {
            followUpChapterId = it.getLong(ARG_NEXT_CHAPTER_ID)
        }

        arguments?.also {
            it.getString(ARG_NEXT_CHAPTER_NAME)?.also {
                followUpChapterName = it
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // 2: frameless dialog style
        setStyle(2, R.style.AppTheme_NoActionBar)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        dialog?.apply {
            // A transparent window background leaves only the inflated layout visible.
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        return inflater
            .inflate(R.layout.fragment_chapter_finished, container, false)
            ?.apply {
                // The root must be focusable in touch mode and hold focus to receive key events
                // through onKey.
                setOnKeyListener(this@ChapterFinishedFragment)
                isFocusableInTouchMode = true
                requestFocus()
            }
    }

    override fun onDismiss(dialog: DialogInterface) {
        shown = false
        super.onDismiss(dialog)
    }

    /**
     * The back key is handled whatever the event's action; it sets RESULT_OK without a data
     * intent, unlike the close button, and consumes the key.
     */
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            activity?.setResult(Activity.RESULT_OK)
            activity?.finish()
            return true
        }
        return false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initLayout()
        showInfo()
    }

    /**
     * After the first call, further calls are ignored until onDismiss resets the flag;
     * commitAllowingStateLoss lets the add go through even after the host's state has been saved.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        if (shown) return
        val ft = manager.beginTransaction()
        ft.add(this, tag)
        ft.commitAllowingStateLoss()
        shown = true
    }
}
