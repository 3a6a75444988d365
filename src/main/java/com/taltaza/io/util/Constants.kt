/*
 * Top-level constants: two string keys and one integer value.
 */
package com.taltaza.io.util

val ARG_FRAGMENT_CHECKLIST_TAG = "checklist"
val ARG_INFORMATION_CATEGORY = "category"
val NON_MANAGER_TOOLKIT = 2
