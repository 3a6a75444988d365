package com.taltaza.io.data.networking

import c4.u_2

import com.taltaza.io.models.Authentication
import com.taltaza.io.models.Course
import com.taltaza.io.models.CourseNotification
import com.taltaza.io.models.HrFormQuestion
import com.taltaza.io.models.InformationCategory
import com.taltaza.io.models.NewHire
import com.taltaza.io.models.NewHireCourseStatus
import com.taltaza.io.models.Organization
import com.taltaza.io.models.Page
import com.taltaza.io.models.messages.Message
import com.taltaza.io.models.messages.MessageRequest

import d4.b_2

import java.util.Date

/**
 * Authorization uses two codes: 403 here and 401 under the refresh-token name. 440 is not a
 * standard HTTP status.
 */
const val UNAUTHORIZE_CODE = 403
const val UNAUTHORIZE_CODE_REFRESH_TOKEN = 401
const val TIMEOUT_CODE = 440
const val TIMEOUT_DESCRIPTION = "tokentimeout"


 /**
  * This is lazy, so the instance is built once on first access and then shared by every caller.
  */
 val getMoshi: u_2 by lazy {
    u_2.a_2()
       .a(f4.b_2())
       .b(Course.WelcomeTypeAdapter())
       .b(Course.DashboardTypeAdapter())
       .b(Authentication.RoleTypeAdapter())
       .b(CourseNotification.CourseNotificationTypeAdapter())
       .b(InformationCategory.InformationCategoryTypeAdapter())
       .b(Page.PageTypeAdapter())
       .b(NewHire.LastActionTypeAdapter())
       .b(NewHireCourseStatus.CourseStatusTypeAdapter())
       .b(NewHire.StartDateAdapter())
       .b(NewHire.PerformanceAdapter())
       .b(NewHire.CourseStatusAdapter())
       .b(Organization.ManagerToolkitOptionsAdapter())
       .b(HrFormQuestion.QuestionTypeAdapter())
       .b(Message.MessageTypeAdapter())
       .b(MessageRequest.MessageRequestReceiverTypeAdapter())
       .c(Date::class.java, b_2().g()).d()
 }
