package com.taltaza.io.views.fragments.pages

/**
 * Top-level constant, reachable from any file in this package without a prefix.
 */
const val scrollDelta = 10
