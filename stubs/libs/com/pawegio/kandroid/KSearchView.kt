// Stand-in for KAndroid's SearchView helper (com.pawegio.kandroid, KSearchView.kt; not served here).
package com.pawegio.kandroid

import androidx.appcompat.widget.SearchView

/**
 * Calls query with the text on every change; submitting keeps the default handling.
 */
fun SearchView.onQueryChange(query: (String) -> Unit) {
    setOnQueryTextListener(object : SearchView.OnQueryTextListener {
        override fun onQueryTextSubmit(text: String?): Boolean = false

        override fun onQueryTextChange(text: String?): Boolean {
            query(text ?: "")
            return false
        }
    })
}
