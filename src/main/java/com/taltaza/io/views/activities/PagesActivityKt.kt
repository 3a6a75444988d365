/*
 * Declares a half-second delay constant and string keys named for info, feedback and
 * chapter-finished entries, compiled under PagesActivityKt.
 */
@file:JvmName("PagesActivityKt")

package com.taltaza.io.views.activities

private const val tutorialSecondsDelayInMS = 500L

const val ARG_INFO_DIALOG = "infodialog"

private const val ARG_FEEDBACK_DIALOG = "feedbackdialog"

private const val ARG_FRAGMENT_CHAPTER_FINISHED = "chapterfinished"
