/*
 * Given a text view, shows a read-more toggle only when the view's lineCount exceeds its maxLines.
 * Each tap on the toggle updates the gradient and chevron, then expands or collapses the text. The
 * toggle layout is read from its Ref holder when invoked, and the icon is read from its Ref holder
 * at tap time.
 */
package com.taltaza.io.views.fragments

import android.view.View
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout

import com.taltaza.io.R
import com.taltaza.io.views.widgets.ThemingTextView

import kotlin.jvm.internal.Ref

internal class WelcomeInformationToggleBinder(private val toggleComponent: Ref.ObjectRef<ConstraintLayout>, private val fragment: CheckInFragment, private val readMoreIconComponent: Ref.ObjectRef<ImageView>) : (ThemingTextView) -> Unit {
    override fun invoke(textView: ThemingTextView) {
        if (textView.lineCount > textView.maxLines) {
            toggleComponent.element?.visibility = View.VISIBLE
            toggleComponent.element?.setOnClickListener {
                // The state is read before toggle(), so a true value means this tap collapses the
                // text: the gradient is shown and the chevron points down.
                val expanded = textView.isExpanded
                val gradient = fragment.view?.findViewById<ImageView>(R.id.gradientReadMore)
                val icon = readMoreIconComponent.element!!

                if (expanded) {
                    gradient?.visibility = View.VISIBLE
                    icon.setImageResource(R.drawable.ic_chevron_down)
                } else {
                    gradient?.visibility = View.GONE
                    icon.setImageResource(R.drawable.ic_chevron_up)
                }

                textView.toggle()
            }
        }
    }
}
