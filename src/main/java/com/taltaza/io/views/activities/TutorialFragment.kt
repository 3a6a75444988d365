/*
 * Shows one tutorial page: newInstance packs the title, text, image id and last-page flag into the
 * arguments, and onViewCreated reads them back through the getter properties to fill the card. The
 * continue button finishes the activity on the last page; on any other page it asks the host
 * TutorialActivity to animate to the next page.
 */
package com.taltaza.io.views.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

import com.taltaza.io.R
import com.taltaza.io.extensions.onClick

import kotlinx.android.synthetic.main.viewholder_tutorial.*

class TutorialFragment : Fragment() {

    // newInstance puts these into the arguments, so a fragment the system recreates keeps them.
    val titleText: String? get() = arguments?.getString("titleText")
    val cardText: String? get() = arguments?.getString("cardText")
    // -1 means no image, both when there are no arguments and when the "image" key is missing.
    val image: Int get() = arguments?.getInt("image", -1) ?: -1
    val lastPage: Boolean get() = arguments?.getBoolean("lastPage") ?: false

    companion object {
        fun newInstance(titleText: String, cardText : String, imageId : Int, lastPage : Boolean): TutorialFragment {
            val f = TutorialFragment()

            f.arguments = bundleOf("titleText" to titleText, "cardText" to cardText, "image" to imageId, "lastPage" to lastPage)

            return f
        }
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.viewholder_tutorial, container, false) as ViewGroup
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        titleText?.let { title -> cardTitle.text = title }
        cardText?.let { text -> cardLongText.text = text }
        // With -1 the image view keeps whatever the layout gives it.
        if (image != -1) cardImage?.setImageResource(image)

        if(lastPage) {
            continueButton?.setText(getString(R.string.tutorial_lets_go))
            continueButton?.onClick {
                (activity?.finish())
            }
        }
        else {
            continueButton?.setText(getString(R.string.next_page))
            // The cast requires the host to be a TutorialActivity; any other host throws
            // ClassCastException on tap.
            continueButton?.onClick {
                (requireActivity() as TutorialActivity).animatePagerTransition(true)
            }
        }
    }

}
