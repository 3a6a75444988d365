/*
 * Turns inline tags of the form ends(number):text:ends, such as gl(12):Net Pay:gl, into plain or
 * glossary-wrapped text, and tells which information category a single tag belongs to. The tag
 * body allows only letters, digits, dots and whitespace, so a tag holding any other character is
 * left untouched.
 */
package com.taltaza.io.util

import com.taltaza.io.models.InformationCategory

const val PEOPLE_FINDER_TAG_ENDS = "pfl"
const val GLOSSARY_TAG_ENDS = "gl"
const val PAGE_TAG_ENDS = "pl"
const val FAQ_TAG_ENDS = "fl"

fun prepareTagsHavingEnds(description: String, tagEnds: String): String {
    val glossaryPattern = "(" + tagEnds + "\\(\\d+\\):[a-zA-Z0-9.\\s]*:" + tagEnds + ")"
    var count = 0
    var resultingDescription = description
    // Matches are found in the original description but replaced in the growing result, so count
    // holds the total length change so far and shifts each match range. Example: gl(12):Net Pay:gl
    // (17 chars) becomes <glossary>Net Pay</glossary> (28 chars), which moves later ranges by 11.
    glossaryPattern.toRegex().findAll(description).forEach {
        val range = IntRange(it.range.first + count, it.range.last + count)
        val detagedContent = "<glossary>" + resultingDescription.substring(range)
            .replace(("(" + tagEnds + "\\(\\d+\\):)").toRegex(), "")
            .replace(":" + tagEnds, "") + "</glossary>"
        count += detagedContent.length - description.substring(it.range).length
        val processedDescription = resultingDescription.replaceRange(range, detagedContent)
        resultingDescription = processedDescription
    }
    return resultingDescription
}

/**
 * Same walk as prepareTagsHavingEnds but keeps only the inner text, so count shrinks. The example
 * tag becomes Net Pay, and later ranges move back by 10.
 */
fun captureTagsAndRemove(description: String, tagEnds: String): String {
    val glossaryPattern = "(" + tagEnds + "\\(\\d+\\):[a-zA-Z0-9.\\s]*:" + tagEnds + ")"
    var count = 0
    var resultingDescription = description
    glossaryPattern.toRegex().findAll(description).forEach {
        val range = IntRange(it.range.first + count, it.range.last + count)
        val detagedContent = resultingDescription.substring(range)
            .replace(("(" + tagEnds + "\\(\\d+\\):)").toRegex(), "")
            .replace(":" + tagEnds, "")
        count += detagedContent.length - description.substring(it.range).length
        val processedDescription = resultingDescription.replaceRange(range, detagedContent)
        resultingDescription = processedDescription
    }
    return resultingDescription
}

fun getInfoCategoryType(tag: String): InformationCategory.Type? {
    val peopleTag = "(" + PEOPLE_FINDER_TAG_ENDS + "\\(\\d+\\):[a-zA-Z0-9.\\s]*:" + PEOPLE_FINDER_TAG_ENDS + ")"
    val faqTag = "(" + FAQ_TAG_ENDS + "\\(\\d+\\):[a-zA-Z0-9.\\s]*:" + FAQ_TAG_ENDS + ")"
    val glossaryTag = "(" + GLOSSARY_TAG_ENDS + "\\(\\d+\\):[a-zA-Z0-9.\\s]*:" + GLOSSARY_TAG_ENDS + ")"
    // matches needs the whole string to be one tag. The checks run people, FAQ, then glossary, and
    // null means none fit.
    return when {
        tag.matches(peopleTag.toRegex()) -> InformationCategory.Type.People
        tag.matches(faqTag.toRegex()) -> InformationCategory.Type.Faq
        tag.matches(glossaryTag.toRegex()) -> InformationCategory.Type.Glossary
        else -> null
    }
}

/**
 * Receiver forms of prepareTagsHavingEnds and getInfoCategoryType.
 */
@JvmName("prepareTagsHavingEndsReceiver")
fun String.prepareTagsHavingEnds(tagEnds: String): String = prepareTagsHavingEnds(this, tagEnds)

/**
 * Without a distinct JVM name these would clash with the top-level functions, which compile to the
 * same static method taking a String.
 */
@JvmName("getInfoCategoryTypeReceiver")
fun String.getInfoCategoryType(): InformationCategory.Type? = getInfoCategoryType(this)
