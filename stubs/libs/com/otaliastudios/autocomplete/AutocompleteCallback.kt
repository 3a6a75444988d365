// Stand-in for Autocomplete's AutocompleteCallback (com.otaliastudios.autocomplete, not served here).
package com.otaliastudios.autocomplete

import android.text.Editable

interface AutocompleteCallback<T> {
    /**
     * An item of the popup was clicked; return true when the text was changed for it.
     */
    fun onPopupItemClicked(editable: Editable, item: T): Boolean

    fun onPopupVisibilityChanged(shown: Boolean)
}
