/*
 * Full-screen, frameless dialog that leaves the user only one way out: its single button and the
 * Back key both call finishAffinity on the host activity. onCreate applies the style, and
 * onCreateView inflates the layout and gives it key focus. onViewCreated then calls initLayout to
 * put the card and backdrop into a hidden pose, followed by showInfo, which animates them into
 * view one second later.
 */
package com.taltaza.io.views.fragments

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.dynamicanimation.animation.DynamicAnimation
import com.taltaza.io.R
import com.taltaza.io.util.animate
import com.pawegio.kandroid.runDelayed
import kotlinx.android.synthetic.main.fragment_root_device.view.*

class RootDeviceDetectedFragment: AppCompatDialogFragment(), View.OnKeyListener {

    // Sets the start pose for showInfo's animations: backdrop fully transparent, card at 90% scale
    // and shifted 80 pixels down. It must run before showInfo, or there is nothing to animate
    // from.
    private fun initLayout() {
        view?.rootDeviceDetectedDarkBackground?.alpha = 0f
        view?.rootDeviceDetectedCard?.scaleX = 0.9f
        view?.rootDeviceDetectedCard?.scaleY = 0.9f
        view?.rootDeviceDetectedCard?.translationY = 80f

        view?.buttonAcceptrootDeviceDetected?.setOnClickListener {
            activity?.finishAffinity()
        }
    }

    private fun showInfo() {
        runDelayed(1000) {
            // The fragment can be detached during the one-second delay, in which case nothing is
            // animated.
            val act = activity ?: return@runDelayed

            // These targets undo initLayout: the card goes back to scale 1 and offset 0, and the
            // backdrop goes to alpha 1.
            animate(act, view?.rootDeviceDetectedCard, 1f, 0.75f, 250f, DynamicAnimation.SCALE_X).start()
            animate(act, view?.rootDeviceDetectedCard, 1f, 0.75f, 250f, DynamicAnimation.SCALE_Y).start()
            animate(act, view?.rootDeviceDetectedCard, 0f, 0.75f, 250f, DynamicAnimation.TRANSLATION_Y).start()

            animate(act, view?.rootDeviceDetectedDarkBackground, 1f, 0.75f, 300f, DynamicAnimation.ALPHA).start()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The style is set before super.onCreate so it is in place when the dialog is built.
        setStyle(STYLE_NO_FRAME, R.style.AppTheme_NoActionBar)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The window is made transparent so that only the layout's own dark backdrop shows.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val view = inflater.inflate(R.layout.fragment_root_device, container, false)
        // The root view must be focusable and focused to receive key events; without this, onKey
        // would not see Back.
        view.setOnKeyListener(this)
        view.isFocusableInTouchMode = true
        view.requestFocus()

        return view
    }

    // Back closes the whole app instead of just this dialog
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            activity?.finishAffinity()
            true
        } else false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initLayout()
        showInfo()
    }
}
