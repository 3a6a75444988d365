/*
 * Possible outcomes of checking one HR form answer against its question.
 */
package com.taltaza.io.helpers

enum class HrFormValidationResult {
    Valid, Mandatory, InvalidEmail, InvalidIBAN, InvalidDate, InvalidDropdown, InvalidFile,
}
