/*
 * Shows a dialog for a single ManagerTip that newInstance passes as a Parcelable argument and
 * onAttach reads back. onViewCreated then fills the title, the HTML description and the background
 * image, and wires the close button to dismiss.
 */
package com.taltaza.io.views.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.taltaza.io.R
import com.taltaza.io.models.ManagerTip
import com.taltaza.io.util.GlideUrlWithQueryParameter
import com.taltaza.io.views.widgets.ThemingTextView

import androidx.appcompat.app.AppCompatDialogFragment

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions

import com.bumptech.glide.Glide

class TipFragment : AppCompatDialogFragment() {
    /**
     * Only assigned when the arguments hold ARG_TIP; without that, the first read in onViewCreated
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var managerTip: ManagerTip

    override fun onAttach(context: Context) {
        super.onAttach(context)
        arguments?.getParcelable<ManagerTip>(ARG_TIP)?.let {
            managerTip = it
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_tip, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view?.findViewById<ThemingTextView>(R.id.tipTitle)?.text = managerTip.title
        // A null description becomes empty text.
        view?.findViewById<ThemingTextView>(R.id.tipContent)?.setHtmlText(managerTip.description ?: "")

        // The placeholder image shows while loading and also replaces the image if the load fails.
        val glideRequest = Glide.with(view.context)
            .load(GlideUrlWithQueryParameter(managerTip.imageUrl))
            .transition(DrawableTransitionOptions.withCrossFade())
            .apply(RequestOptions().placeholder(R.drawable.placeholder_image).error(R.drawable.placeholder_image))

        glideRequest.into(view.findViewById<ImageView>(R.id.backgroundImageView))

        view?.findViewById<ImageView>(R.id.closeButtonDialog)?.setOnClickListener {
            dismiss()
        }
    }

    companion object {
        /**
         * The same key is used for writing in newInstance and for reading in onAttach.
         */
        val ARG_TIP = "tip"

        fun newInstance(tip: ManagerTip): TipFragment {
            return TipFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_TIP, tip)
                }
            }
        }
    }
}
