/*
 * Contract for fragments that accept a CustomTheme from their host.
 */
package com.taltaza.io.views.activities

import com.taltaza.io.models.CustomTheme

interface ThemableFragment {
    fun setTheme(theme: CustomTheme)
}
