/*
 * Decides whether the user must pick a course by loading organizations, then courses, and posting
 * the outcome to userHasAChoice. If either response carries no data, nothing is posted. A false
 * result is posted only after a course has already been selected on courseService.
 */
package com.taltaza.io.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.MutableLiveData

import com.taltaza.io.models.Authentication
import com.taltaza.io.models.Course
import com.taltaza.io.services.CourseService

class StartViewModel(private val courseService: CourseService) : ViewModel() {
    val userHasAChoice = MutableLiveData<Boolean>()

    fun checkIfUserHasAChoice() {
        courseService.getOrganizations { organizationsResponse ->
            organizationsResponse.data?.let { organizations ->
                courseService.fetch { courseResponse ->
                    courseResponse.data?.let { courses ->
                        val managerOrganizations = organizations.filter { organization -> organization.role == Authentication.Role.Manager }.toList()
                        // Worked cases: with zero courses the result is true unless the user
                        // manages exactly one organization; with one course it is true if the user
                        // manages any organization, otherwise that course is selected; with two or
                        // more courses it is always true.
                        val hasNoChoice = when (courseResponse.data!!.size) {
                            0 -> if (managerOrganizations.size != 1) true
                            else {
                                // A manager of a single organization without courses gets a placeholder course
                                courseService.select(Course.createFakeCourseForManagersWithoutCourses(managerOrganizations.first()))
                                false
                            }
                            1 -> if (managerOrganizations.isNotEmpty()) true
                            else {
                                courseService.select(courseResponse.data!!.first())
                                false
                            }
                            else -> true
                        }
                        // The computed value goes into userHasAChoice as is; observers see true in
                        // the three true cases above.
                        userHasAChoice.value = hasNoChoice
                    }
                }
            }
        }
    }
}
