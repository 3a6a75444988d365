/*
 * Wraps one nullable, mutable Question as a Parcelable, with parcelize generating the parceling
 * code.
 */
package com.taltaza.io.data.db.models.hr_form

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class SubQuestion(
    var subQuestions: Question?
) : Parcelable
