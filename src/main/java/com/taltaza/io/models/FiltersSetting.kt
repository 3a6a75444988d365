/*
 * Mutable holder for the chosen start date, performance, course status, sort and course filters.
 */
package com.taltaza.io.models

data class FiltersSetting (
    var startDate: StartDate,
    var performance: Performance,
    var courseStatus: CourseStatus,
    var sortBy: SortBy?,
    var course: NewHireCourseStatus?
)
