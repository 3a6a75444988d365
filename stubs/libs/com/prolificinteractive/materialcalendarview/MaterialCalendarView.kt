// Stand-in for material-calendarview 1.x's MaterialCalendarView
// (com.prolificinteractive.materialcalendarview; its AAR needs the old support library): the
// framework CalendarView with the 1.x calls the app makes: selected and shown date, a minimum date
// set through state().edit(), and a listener told of the date the user picks.
package com.prolificinteractive.materialcalendarview

import android.content.Context
import android.util.AttributeSet
import android.widget.CalendarView
import java.util.Date

open class MaterialCalendarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : CalendarView(context, attrs) {

    fun interface OnDateSelectedListener {
        fun onDateSelected(widget: MaterialCalendarView, date: CalendarDay, selected: Boolean)
    }

    fun setSelectedDate(date: Date?) {
        date?.let { setDate(it.time, false, false) }
    }

    fun setCurrentDate(date: Date?) {
        date?.let { setDate(it.time, false, true) }
    }

    /**
     * Nothing to set: the framework calendar always shows the neighbouring months' days.
     */
    @Suppress("UNUSED_PARAMETER")
    fun setShowOtherDates(showOtherDates: Int) {
    }

    fun setOnDateChangedListener(listener: OnDateSelectedListener?) {
        setOnDateChangeListener(if (listener == null) null else OnDateChangeListener { _, year, month, dayOfMonth ->
            listener.onDateSelected(this, CalendarDay(year, month, dayOfMonth), true)
        })
    }

    fun state(): State = State()

    inner class State {
        fun edit(): StateBuilder = StateBuilder()
    }

    inner class StateBuilder {
        private var minimumDate: CalendarDay? = null

        fun setMinimumDate(day: CalendarDay?): StateBuilder {
            minimumDate = day
            return this
        }

        fun commit() {
            minimumDate?.let { minDate = it.toMillis() }
        }
    }
}
