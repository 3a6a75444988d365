package com.taltaza.io.views.activities

/**
 * Request code for the checklist filter result; keep it distinct from other request codes checked
 * by the same activity.
 */
const val ARG_CHECKLIST_FILTER_REQUEST_CODE = 31
