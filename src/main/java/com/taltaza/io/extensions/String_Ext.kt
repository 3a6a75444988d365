/*
 * Formats, parses and converts date strings and text. Parsers return a fallback Date instead of
 * throwing, and formatters return an empty string instead of throwing. The HTML helper picks the
 * fromHtml overload by API level.
 */
package com.taltaza.io.extensions

import android.os.Build
import android.text.Html
import com.taltaza.io.util.atLeastAPI
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Only the first character changes, e.g. "hello" becomes "Hello"; empty strings are returned as
 * is.
 */
fun String.capitalize(): String {
    return if (this.isNotEmpty()) {
        buildString {
            if (this@capitalize[0].isLowerCase()) append(this@capitalize[0].titlecase(Locale.getDefault()))
            else append(this@capitalize[0])
            append(this@capitalize.substring(1))
        }
    } else {
        this
    }
}

/**
 * The receiver is never read; the result is the current device date as yyyy-MM-dd.
 */
fun String.getTodayInternational(): String {
    return try {
        val currentDate = Calendar.getInstance().time
        val format =
            SimpleDateFormat("yyyy-MM-dd") //day, month and year in specific format
        format.format(currentDate)
    } catch (e: Exception) {
        ""
    }
}

fun String.parseNLDate(): Date {
    return try {
        //DD-MM-YYYY
        val format =
            SimpleDateFormat("dd-MM-yyyy") //day, month and year in specific format
        format.parse(this)
    } catch (e: Exception) {
        // This constructor counts years from 1900 and months from zero, so 2000 - 1900 and 0 give
        // January of 2000.
        Date(2000 - 1900, 0, 1)
    }
}

/**
 * The input must start with yyyy-MM-dd; on any failure the same fallback as parseNLDate is
 * returned.
 */
fun String.parseUSDate(): Date {
    return try {
        //YYYY-MM-DD
        val format =
            SimpleDateFormat("yyyy-MM-dd") //day, month and year in specific format
        format.parse(this)
    } catch (e: Exception) {
        Date(2000 - 1900, 0, 1)
    }
}

/**
 * Reorders a yyyy-MM-dd string into dd-MM-yyyy using Joda-Time; unparseable input gives "".
 */
fun String.toDutchDate(): String {
    return try {
        val formatter = DateTimeFormat.forPattern("yyyy-MM-dd")
        val yourDate: DateTime = formatter.parseDateTime(this)
        val dayFormat = DateTimeFormat.forPattern("dd-MM-yyyy")
        dayFormat.print(yourDate)
    } catch (e: Exception) {
        ""
    }
}

/**
 * On API N and above the compact mode is used; toString drops all styling, leaving plain text.
 */
fun String.toValidHTML(): String {
    return (if (atLeastAPI(Build.VERSION_CODES.N)) Html.fromHtml(this, Html.FROM_HTML_MODE_COMPACT)
    else @Suppress("DEPRECATION") Html.fromHtml(this)).toString()
}
