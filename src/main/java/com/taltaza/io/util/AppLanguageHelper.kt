/*
 * Builds the language picker list from a bundled JSON asset and marks the entry that matches the
 * current language. The current language is the stored user preference or, when none is stored,
 * the first two letters of the device locale's language. getAppLanguages reads the asset again on
 * every call and resolves each entry's flag name to a drawable id. When no entry matches, it marks
 * English instead.
 */
package com.taltaza.io.util

import android.content.Context
import android.os.Build
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.taltaza.io.getGraph
import com.taltaza.io.data.UserPrefsInterface
import com.taltaza.io.models.AppLanguageTaltaza
import java.nio.charset.Charset
import java.util.Locale

class AppLanguageHelper(
    val context: Context
) {
    val userPrefs: UserPrefsInterface by lazy {
        getGraph(context).userPrefs
    }

    private fun getAppLanguagesFromFile(): List<LanguageJson>? {
        val inputStream = context.assets.open("app_languages.json")
        // The whole asset is read with a single read call sized by available(), then decoded with
        // the platform default charset.
        val buffer = ByteArray(inputStream.available())
        inputStream.read(buffer)
        inputStream.close()
        val inputString = String(buffer, Charset.defaultCharset())

        val languageList =
            Moshi.Builder()
                .build().adapter<Any>(
                    Types.newParameterizedType(
                        MutableList::class.java,
                        LanguageJson::class.java
                    )
                ).fromJson(inputString) as List<LanguageJson>?

        return languageList

    }

    fun getAppLanguages(): MutableList<AppLanguageTaltaza> {


        val currentLanguage = getCurrentAppLanguage()
        val languageList = getAppLanguagesFromFile()
        

        var found: Boolean = false
        val parsedLanguageList = mutableListOf<AppLanguageTaltaza>()
        languageList?.forEach {
            // getIdentifier returns 0 when no drawable has that name, so such entries carry a flag
            // id of 0.
            val flag_icon = context.resources.getIdentifier(
                it.flag_icon,
                "drawable",
                context.packageName
            )
            parsedLanguageList.add(
                AppLanguageTaltaza(
                    it.code,
                    it.name,
                    currentLanguage.equals(it.code, ignoreCase = true),
                    flag_icon
                )
            )
            if (currentLanguage.equals(it.code, ignoreCase = true)) {
                found = true
            }
        }

        // Example: a stored "fr" with only "en" and "de" in the asset leaves nothing selected, so
        // the "en" item is replaced in place by a selected copy and keeps its position.
        if (found == false) {
            // Fall back to English when the current language is not in the list
            val index = parsedLanguageList.indexOfFirst { model -> model.code.equals("en") }
            val item = parsedLanguageList[index]
            parsedLanguageList.removeAt(index)
            parsedLanguageList.add(
                index,
                AppLanguageTaltaza(item.code, item.name, true, item.flagDrawable)
            )
        }
        return parsedLanguageList
    }

    fun getCurrentAppLanguage(): String {
        val currentLanguage = userPrefs.getAppLanguage() ?: run {
            // No language chosen yet, use the device locale
            val locale: Locale =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) context.resources.configuration.locales[0] else context.resources.configuration.locale
            // A locale with language "pt" gives "pt"; a three-letter code keeps only its first two
            // letters.
            locale.language.take(2)
        }
        return currentLanguage
    }

}
