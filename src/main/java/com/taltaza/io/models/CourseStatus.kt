/*
 * Maps integer codes 0–3 to statuses; fromInt returns null for any other code.
 */
package com.taltaza.io.models

enum class CourseStatus(val type: Int) {
    AllStatuses(0), NotStarted(1), InProgress(2), Finished(3);

    companion object {
        private val map = CourseStatus.values().associateBy(CourseStatus::type)
        fun fromInt(type: Int) = map[type]
    }
}
