/*
 * Parses timestamp strings and turns them into day counts, countdowns and chat labels. parseDate
 * tries three shared SimpleDateFormat patterns in order, and the countdown helpers all start from
 * it, returning null when no pattern matches. getDaysFromDate and getDaysMinutesAndHoursLeft
 * measure with Joda periods against the current time, while the getDaysLeft pair divides a
 * millisecond difference into days.
 */
package com.taltaza.io.util

import android.content.Context
import com.taltaza.io.R
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import org.joda.time.DateTime
import org.joda.time.Days
import org.joda.time.LocalDate
import org.joda.time.Period
import org.joda.time.PeriodType

/**
 * No time zone is set here, so date-only strings parse as midnight in the device's default zone,
 * unlike the two UTC formatters.
 */
val formatterShort = SimpleDateFormat("yyyy-MM-dd")
val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }
val formatterWithMs = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }


fun getDaysFromDate(startDate: Date?): String? {
    val time = DateTime.now()
    // dayTime keeps the whole span in days instead of months. Negating makes a past date positive:
    // a start three days ago gives p.days = -3 and returns "3".
    val p = Period(time, DateTime(startDate), PeriodType.dayTime())
    val days = p.days
    return (-1 * days).toString()
}

fun getDaysLeft(dateString: String?): Int? {
    val date = parseDate(dateString) ?: return null
    val diff = date.time - Calendar.getInstance().time.time
    val diffDays = diff.toDouble() / (1000 * 3600 * 24)
    // Rounding up counts any partial day as a full one, so 1.2 days gives 2. Dates now or in the
    // past give 0.
    return if (Math.ceil(diffDays) <= 0) 0 else Math.ceil(diffDays).toInt()
}

fun getDaysLeftAndExpired(dateString: String?): Int? {
    val date = parseDate(dateString) ?: return null
    val diff = date.time - Calendar.getInstance().time.time
    val diffDays = diff.toDouble() / (1000 * 3600 * 24)
    // Same as getDaysLeft but not clamped, so a date 2.5 days ago gives ceil(-2.5) = -2.
    return Math.ceil(diffDays).toInt()
}

fun getDaysMinutesAndHoursLeft(dateString: String?): CountDownResult? {
    val date = parseDate(dateString) ?: return null
    val time = DateTime.now()
    // A past date returns null, so the countdown fields are never negative.
    if(date.before((time.toDate()))){
        return null
    }
    val p = Period(
        time,
        DateTime(date),
        PeriodType.dayTime()
    )
    val days = p.days
    val hours = p.hours
    val minutes = p.minutes
    // The last argument is the remaining time in milliseconds.
    return CountDownResult(
        days, hours,
        minutes, date.time - time.millis
    )
}

fun parseDate(value: String?): Date? {
    if (value == null) return null
    return try {
        // The most specific pattern goes first. The short pattern would also match the leading
        // part of a full timestamp, so it must stay last.
        formatterWithMs.parse(value)
    } catch (e: ParseException) {
        try {
            formatter.parse(value)
        } catch (e: ParseException) {
            try {
                formatterShort.parse(value)
            } catch (e: ParseException) {
                null
            }
        }
    }

}

fun transformTimeStampForChat(date: Date, context: Context): String {

    val calendar: Calendar = Calendar.getInstance()
    calendar.time = date

    val now = Calendar.getInstance()
    // Compares calendar days in the default zone, not 24-hour spans. A message sent just before
    // midnight yesterday gives 1.
    val dayDifference = Days.daysBetween(LocalDate(calendar.timeInMillis), LocalDate(now.timeInMillis)).days
    return if (dayDifference == 0) {
        // 12-hour time with the AM/PM marker uppercased.
        SimpleDateFormat("hh:mm a").format(date).toUpperCase()
    } else if (dayDifference == 1) {
        context.getString(R.string.messages_timestamp_yesterday)
    } else if (dayDifference in 2..7) {
        when (calendar[Calendar.DAY_OF_WEEK]) {
            Calendar.SUNDAY -> context.getString(R.string.messages_timestamp_sunday)
            Calendar.MONDAY -> context.getString(R.string.messages_timestamp_monday)
            Calendar.TUESDAY -> context.getString(R.string.messages_timestamp_tuesday)
            Calendar.WEDNESDAY -> context.getString(R.string.messages_timestamp_wednesday)
            Calendar.THURSDAY -> context.getString(R.string.messages_timestamp_thursday)
            Calendar.FRIDAY -> context.getString(R.string.messages_timestamp_friday)
            else -> context.getString(R.string.messages_timestamp_saturday)
        }
    } else {
        return SimpleDateFormat("dd-MM-yy").format(date)
    }
}
