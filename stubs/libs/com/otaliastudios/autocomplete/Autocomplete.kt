// Stand-in for Autocomplete (com.otaliastudios.autocomplete, not served here): watches an
// EditText and, while its policy finds a query, shows the presenter's list in a popup under the
// field. Clicking an item hands it to the callback, which may rewrite the text.
package com.otaliastudios.autocomplete

import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.Selection
import android.text.TextWatcher
import android.view.ViewGroup
import android.widget.EditText
import android.widget.PopupWindow

class Autocomplete<T> private constructor(builder: SimpleBuilder<T>) : TextWatcher {

    private val source: EditText = builder.source
    private val policy: CharPolicy = builder.policy ?: throw IllegalStateException("A policy is required")
    private val presenter: RecyclerViewPresenter<T> = builder.presenter ?: throw IllegalStateException("A presenter is required")
    private val callback: AutocompleteCallback<T>? = builder.callback
    private val popup = PopupWindow(source.context)
    private var handlingClick = false

    init {
        popup.elevation = builder.elevation
        popup.setBackgroundDrawable(builder.background)
        popup.isOutsideTouchable = true
        popup.inputMethodMode = PopupWindow.INPUT_METHOD_NEEDED
        popup.setOnDismissListener {
            policy.onDismiss(source.text)
            callback?.onPopupVisibilityChanged(false)
        }
        presenter.clickListener = { item -> onItemClicked(item) }
        source.addTextChangedListener(this)
    }

    private fun onItemClicked(item: T) {
        val editable = source.text
        handlingClick = true
        callback?.onPopupItemClicked(editable, item)
        handlingClick = false
        dismiss()
    }

    private fun show() {
        if (popup.isShowing) return
        popup.contentView = presenter.getView()
        popup.width = if (source.width > 0) source.width else ViewGroup.LayoutParams.WRAP_CONTENT
        popup.height = ViewGroup.LayoutParams.WRAP_CONTENT
        if (source.windowToken != null) {
            popup.showAsDropDown(source)
            callback?.onPopupVisibilityChanged(true)
        }
    }

    private fun dismiss() {
        if (popup.isShowing) popup.dismiss() else policy.onDismiss(source.text)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable) {
        if (handlingClick) return
        val cursor = Selection.getSelectionEnd(s)
        if (policy.shouldShowPopup(s, cursor)) {
            show()
            presenter.query(policy.getQuery(s))
        } else {
            dismiss()
        }
    }

    class SimpleBuilder<T> internal constructor(internal val source: EditText) {
        internal var elevation = 0f
        internal var policy: CharPolicy? = null
        internal var presenter: RecyclerViewPresenter<T>? = null
        internal var background: Drawable? = null
        internal var callback: AutocompleteCallback<T>? = null

        fun with(elevation: Float) = apply { this.elevation = elevation }

        fun with(policy: CharPolicy) = apply { this.policy = policy }

        fun with(presenter: RecyclerViewPresenter<T>) = apply { this.presenter = presenter }

        fun with(background: Drawable) = apply { this.background = background }

        fun with(callback: AutocompleteCallback<T>) = apply { this.callback = callback }

        fun build(): Autocomplete<T> = Autocomplete(this)
    }

    companion object {
        fun <T> on(source: EditText): SimpleBuilder<T> = SimpleBuilder(source)
    }
}
