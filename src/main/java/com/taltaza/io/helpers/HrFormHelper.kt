/*
 * Checks one HR form answer against its question's answer type and mandatory flag, and returns an
 * HrFormValidationResult. There are three parallel overloads, one each for GroupQuestion, Question
 * and Sub. Each first decides whether the answer is empty by looking only at the input that fits
 * the answer type: the image URI, the file path, the selected IDs or the text. An empty answer
 * yields Mandatory or Valid depending on the mandatory flag. Only a non-empty answer goes on to
 * the email, IBAN, date or dropdown check, and any other type passes as Valid.
 */
package com.taltaza.io.helpers

import android.net.Uri
import com.taltaza.io.data.db.models.hr_form.AnswerOption
import com.taltaza.io.data.db.models.hr_form.GroupQuestion
import com.taltaza.io.data.db.models.hr_form.Question
import com.taltaza.io.data.db.models.hr_form.Sub
import com.taltaza.io.util.isEmailValid
import java.text.ParseException
import java.text.SimpleDateFormat
import org.iban4j.IbanFormatException
import org.iban4j.IbanUtil
import org.iban4j.InvalidCheckDigitException
import org.iban4j.UnsupportedCountryException

/**
 * This overload takes a non-null imageUri, and its caller passes Uri.EMPTY for null, so a missing
 * image reads as empty. The file path uses isNullOrEmpty, so a whitespace-only path counts as
 * given, unlike the Question and Sub overloads. Any other type, including a null type, tests the
 * text with isNullOrEmpty, so "  " counts as answered.
 */
fun validateAnswerIsEmpty(
    answerType: GroupQuestion.QuestionType?,
    answer: String?,
    imageUri: Uri,
    filePath: String?,
    multipleChoiceSelectedItems: List<Long>?,
) =
        when (answerType) {
            GroupQuestion.QuestionType.Image -> imageUri == Uri.EMPTY
            GroupQuestion.QuestionType.File -> filePath.isNullOrEmpty()
            GroupQuestion.QuestionType.MultipleChoice -> multipleChoiceSelectedItems.isNullOrEmpty()
            else -> answer.isNullOrEmpty()
        }

fun validateAnswerIsEmpty(
    answerType: Question.QuestionType?,
    answer: String?,
    imageUri: Uri?,
    filePath: String?,
    multipleChoiceSelectedItems: List<Long>?,
) =
        when (answerType) {
            // The URI may be null here, so both null and Uri.EMPTY mean no image was picked.
            Question.QuestionType.Image -> imageUri == null || imageUri == Uri.EMPTY
            Question.QuestionType.File -> filePath.isNullOrBlank()
            Question.QuestionType.MultipleChoice -> multipleChoiceSelectedItems.isNullOrEmpty()
            else -> answer.isNullOrEmpty()
        }

fun validateAnswerIsEmpty(
    answerType: Sub.QuestionType?,
    answer: String?,
    imageUri: Uri?,
    filePath: String?,
    multipleChoiceSelectedItems: List<Long>?,
) =
        when (answerType) {
            Sub.QuestionType.Image -> imageUri == null || imageUri == Uri.EMPTY
            Sub.QuestionType.File -> filePath.isNullOrBlank()
            Sub.QuestionType.MultipleChoice -> multipleChoiceSelectedItems.isNullOrEmpty()
            else -> answer.isNullOrEmpty()
        }

// to check for incorrect dates like !3-22
fun validateDate(dateAsString: String): HrFormValidationResult {
    val simpleDateFormat = SimpleDateFormat("dd/MM/yyyy")
    // Non-lenient parsing rejects out-of-range fields such as 31/02/2022 instead of rolling them
    // into the next month.
    simpleDateFormat.isLenient = false
    try {
        simpleDateFormat.parse(dateAsString)
    } catch (e: ParseException) {
        return HrFormValidationResult.InvalidDate
    }
    // parsing also accepts short or trailing forms like 1/1/22, so require the full dd/MM/yyyy length
    if (dateAsString.length != 10) return HrFormValidationResult.InvalidDate
    return HrFormValidationResult.Valid
}

fun validateDropDown(
        answerText: String,
        answerOptions: List<AnswerOption>
): HrFormValidationResult {
    // Only the answer is trimmed and the match is case-sensitive, so " Yes " matches an option
    // "Yes" but "yes" does not; an empty option list always gives InvalidDropdown.
    val validDropdownAnswers = answerOptions.filter { it.option == answerText.trim() }
    return if (validDropdownAnswers.isEmpty()) HrFormValidationResult.InvalidDropdown
    else HrFormValidationResult.Valid
}

fun validateEmail(email: String): HrFormValidationResult =
        if (!email.isEmailValid()) HrFormValidationResult.InvalidEmail
        else HrFormValidationResult.Valid

fun validateHrFormQuestion(
        question: GroupQuestion,
        answer: String? = null,
        imageUri: Uri? = null,
        filePath: String? = null,
        multipleChoiceSelectedItems: List<Long>? = null,
        answerOptions: List<AnswerOption>? = null,
): HrFormValidationResult {
    // A null imageUri becomes Uri.EMPTY because this overload of validateAnswerIsEmpty compares
    // only against Uri.EMPTY.
    val answerIsEmpty =
            validateAnswerIsEmpty(
                    question.answerType,
                    answer,
                    imageUri ?: Uri.EMPTY,
                    filePath,
                    multipleChoiceSelectedItems,
            )
    // Empty answers are settled here before any format check, so an optional empty email or IBAN
    // is never parsed.
    if (question.mandatory && answerIsEmpty) return HrFormValidationResult.Mandatory
    if (!question.mandatory && answerIsEmpty) return HrFormValidationResult.Valid
    // This point is reached only with a non-empty answer, so for Email, IBAN, Date and Dropdown
    // the text is already non-null and the ?: "" fallback leaves it unchanged. Missing dropdown
    // options become an empty list, which fails every answer.
    return when (question.answerType) {
        GroupQuestion.QuestionType.Email -> validateEmail(answer ?: "")
        GroupQuestion.QuestionType.IBAN -> validateIBAN(answer ?: "")
        GroupQuestion.QuestionType.Date -> validateDate(answer ?: "")
        GroupQuestion.QuestionType.Dropdown -> validateDropDown(answer ?: "", answerOptions ?: emptyList())
        else -> HrFormValidationResult.Valid
    }
}

/**
 * Same flow as the GroupQuestion overload, except that a null imageUri is passed through and
 * handled by the matching validateAnswerIsEmpty.
 */
fun validateHrFormQuestion(
    question: Question,
    answer: String? = null,
    imageUri: Uri? = null,
    filePath: String? = null,
    multipleChoiceSelectedItems: List<Long>? = null,
    answerOptions: List<AnswerOption>? = null,
): HrFormValidationResult {
    val answerIsEmpty =
            validateAnswerIsEmpty(
                    question.answerType,
                    answer,
                    imageUri,
                    filePath,
                    multipleChoiceSelectedItems,
            )
    if (question.mandatory && answerIsEmpty) return HrFormValidationResult.Mandatory
    if (!question.mandatory && answerIsEmpty) return HrFormValidationResult.Valid
    return when(question.answerType) {
        Question.QuestionType.Email -> validateEmail(answer ?: "")
        Question.QuestionType.IBAN -> validateIBAN(answer ?: "")
        Question.QuestionType.Date -> validateDate(answer ?: "")
        Question.QuestionType.Dropdown -> validateDropDown(answer ?: "", answerOptions ?: emptyList())
        else -> HrFormValidationResult.Valid
    }
}

/**
 * Same flow again, for Sub questions.
 */
fun validateHrFormQuestion(
    question: Sub,
    answer: String? = null,
    imageUri: Uri? = null,
    filePath: String? = null,
    multipleChoiceSelectedItems: List<Long>? = null,
    answerOptions: List<AnswerOption>? = null,
): HrFormValidationResult {
    val answerIsEmpty =
            validateAnswerIsEmpty(
                    question.answerType,
                    answer,
                    imageUri,
                    filePath,
                    multipleChoiceSelectedItems,
            )
    if (question.mandatory && answerIsEmpty) return HrFormValidationResult.Mandatory
    if (!question.mandatory && answerIsEmpty) return HrFormValidationResult.Valid
    return when (question.answerType) {
        Sub.QuestionType.Email -> validateEmail(answer ?: "")
        Sub.QuestionType.IBAN -> validateIBAN(answer ?: "")
        Sub.QuestionType.Date -> validateDate(answer ?: "")
        Sub.QuestionType.Dropdown -> validateDropDown(answer ?: "", answerOptions ?: emptyList())
        else -> HrFormValidationResult.Valid
    }
}

fun validateIBAN(iban: String): HrFormValidationResult =
    try {
        // Whitespace is stripped first, so an IBAN typed in spaced groups is validated as one
        // continuous string.
        IbanUtil.validate(iban.replace(Regex("\\s"), ""))
        HrFormValidationResult.Valid
    } catch (e: Exception) {
        // Only the three iban4j validation exceptions map to InvalidIBAN, and any other exception
        // is rethrown to the caller.
        when (e) {
            is UnsupportedCountryException,
            is InvalidCheckDigitException,
            is IbanFormatException -> HrFormValidationResult.InvalidIBAN
            else -> throw e
        }
    }
