// Stand-in for material-calendarview 1.x's CalendarDay (com.prolificinteractive.materialcalendarview;
// its AAR needs the old support library): a calendar date with a 0-based month, as in 1.x.
package com.prolificinteractive.materialcalendarview

import java.util.Calendar

data class CalendarDay(val year: Int, val month: Int, val day: Int) {

    internal fun toMillis(): Long {
        val calendar = Calendar.getInstance()
        calendar.clear()
        calendar.set(year, month, day)
        return calendar.timeInMillis
    }

    companion object {
        fun today(): CalendarDay {
            val calendar = Calendar.getInstance()
            return CalendarDay(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
        }
    }
}
