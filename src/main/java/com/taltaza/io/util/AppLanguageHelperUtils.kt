@file:JvmName("AppLanguageHelperKt")

package com.taltaza.io.util

import android.annotation.TargetApi
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.view.View
import androidx.core.text.TextUtilsCompat
import com.taltaza.io.getGraph
import java.util.Locale

/**
 * Function to get if the locale is LTR
 *
 * @param locale You can use any function to get the locale
 * @see isLanguageRTL to check if the layout direction for the locale is RTL
 * @see Locale.getForLanguageTag
 *
 * @return true if the layout direction is LTR, false otherwise
 */
fun isLanguageLTR(locale: Locale): Boolean {
    return TextUtilsCompat
        .getLayoutDirectionFromLocale(locale) == View.LAYOUT_DIRECTION_LTR
}

/**
 * Function to get if the language or locale is RTL
 *
 * @param locale You can use any function that gets the locale
 * @see Locale.getForLanguageTag
 * @see isLanguageLTR to check if the layout direction for the locale is LTR
 *
 * @return true if the layout direction is RTL, false otherwise
 */
fun isLanguageRTL(locale: Locale): Boolean {
    return TextUtilsCompat
        .getLayoutDirectionFromLocale(locale) == View.LAYOUT_DIRECTION_RTL
}


/**
 * Applies the stored app language to the context; with no stored code the context is returned
 * unchanged.
 */
fun updateBaseContextLocale(context: Context): Context {
    // A missing application context, graph or prefs all end up as null here.
    val languageCode = context.applicationContext?.let { getGraph(it)?.userPrefs?.getAppLanguage() }
    if (languageCode != null && languageCode.isNotEmpty()) {
        var locale: Locale = Locale(languageCode)
        // Locale("zh-TW") would keep the whole string as the language, so it is split into
        // language and country.
        if(languageCode.equals("zh-TW")) {
            locale = Locale("zh", "TW")
        }
        // The JVM default is set too, so locale-dependent formatting matches the UI.
        Locale.setDefault(locale)

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            updateResourcesLocale(context, locale)
        } else {
            updateResourcesLocaleLegacy(context, locale)
        }
    }
    return context
}

@TargetApi(Build.VERSION_CODES.N)
private fun updateResourcesLocale(context: Context, locale: Locale): Context {
    val configuration = context.resources.configuration
    // The existing configuration object is changed before the new context is made from it; callers
    // must use the returned context.
    configuration.setLocale(locale)
    return context.createConfigurationContext(configuration)
}

private fun updateResourcesLocaleLegacy(context: Context, locale: Locale): Context {
    val resources = context.resources
    val configuration = resources.configuration
    // Before API 24 the resources are updated in place, so the same context is returned.
    configuration.locale = locale
    configuration.setLayoutDirection(locale)
    resources.updateConfiguration(configuration, resources.displayMetrics)
    return context
}
