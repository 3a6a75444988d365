/*
 * Mutable record pairing a progress value with a section's name and id.
 */
package com.taltaza.io.viewmodel

data class HrFormProgress(var progress: Int, var sectionName: String, var sectionId: Long)
