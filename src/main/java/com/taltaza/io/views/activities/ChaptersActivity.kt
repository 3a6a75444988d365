package com.taltaza.io.views.activities

/**
 * File-private key, usable only inside ChaptersActivity.kt.
 */
private const val ARG_FRAGMENT_STORY_FINISHED = "storyfinished"
