package com.taltaza.io.extensions

import androidx.appcompat.widget.SearchView

/**
 * Called with the new text on every change; submitting is left to the default handling.
 */
fun SearchView.onQueryTextChanged(listener: (String) -> Unit) {
    setOnQueryTextListener(object : SearchView.OnQueryTextListener {
        override fun onQueryTextSubmit(query: String?): Boolean = false

        override fun onQueryTextChange(newText: String?): Boolean {
            listener(newText ?: "")
            return true
        }
    })
}
