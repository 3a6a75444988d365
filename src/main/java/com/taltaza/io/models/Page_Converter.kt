/*
 * Builds mobile-ready copies of a Page and its PageData, and checks whether a page carries the
 * answers its type needs. Page.convertToMobile fills title, description and info from the
 * phone-specific fields of its data, then hands the data to PageData.convertToMobile. That method
 * merges each general/phone field pair, defaults some flags to false and clears several fields.
 * isValidPage relies on checkAnswersAreNotEmpty to reject pages whose type-specific answer list is
 * missing. Conversion builds new Page and PageData objects and leaves the receiver unmodified.
 */
package com.taltaza.io.models

fun Page.convertToMobile(): Page {

    // The page's own value wins, and the phone value is used only when it is null. For example,
    // title null with phoneName "A" gives "A". If data is also null, the result stays null.
    val name = this.title ?: this.data?.phoneName
    val description = this.description ?: this.data?.phoneDescription
    val info = this.info ?: this.data?.phoneInfo

    // Other fields pass through unchanged. Data is converted by the PageData overload, and null
    // data stays null.
    return Page(
        id = this.id,
        title = name,
        description = description,
        info = info,
        score = this.score,
        type = this.type,
        data = this.data?.convertToMobile(),
        sequence = this.sequence,
        status = this.status,
        isFavorite = this.isFavorite,
        answer = this.answer,
        glossaryTags = this.glossaryTags,
        directLink = this.directLink,
        userLeaderboardScore = this.userLeaderboardScore,
    )
}

fun Page.isValidPage(): Boolean {
    // A page without data is never valid, whatever its type.
    val data = data ?: return false
    // Only these six types need an answer list. Any other type counts as valid once data is
    // present.
    val answers = when (type) {
        Page.PageType.MultipleChoice -> data.multiChoiceAnswers
        Page.PageType.MultipleChoiceImage -> data.multiChoiceImageAnswers
        Page.PageType.Assign -> data.assignToGroupAnswers
        Page.PageType.Ranking -> data.rankingAnswers
        Page.PageType.OrderImage -> data.orderImageAnswers
        Page.PageType.OrderVideo -> data.orderVideoAnswers
        else -> return true
    }
    return checkAnswersAreNotEmpty(answers)
}

/**
 * Both a null list and an empty list give false.
 */
fun checkAnswersAreNotEmpty(answers: List<*>?): Boolean = answers != null && answers.isNotEmpty()

fun Page.PageData.convertToMobile(): Page.PageData {

    val explanation = this.explanation ?: this.phoneExplanation
    val correctExplanation = this.correctExplanation ?: this.phoneCorrectExplanation
    val incorrectExplanation = this.incorrectExplanation ?: this.phoneIncorrectExplanation
    val neutral = this.neutral ?: this.phoneNeutral
    // The merged value is passed on as both feedback and phoneFeedback.
    val feedback = this.feedback ?: this.phoneFeedback
    // This uses a three-step fallback of general, phone, then false, so the result is never null.
    // The same value also fills phoneMandatoryCorrect, which makes the two fields equal.
    val mandatoryCorrect = this.mandatoryCorrect ?: this.phoneMandatoryCorrect ?: false
    val excludeFromTotalScore = this.excludeFromTotalScore ?: false
    val imageUrl = this.imageUrl
    val mobileImageUrl = this.mobileImageUrl
    val thumbnailUrl = this.thumbnailUrl
    val videoUrl = this.videoUrl
    val autoPlay = this.autoplay
    val multiChoiceAnswers = this.multiChoiceAnswers
    // Unlike the boolean flags below, this has no false default and may remain null.
    val allowMultipleAnswers = this.allowMultipleAnswers ?: this.phoneMultiChoice
    val multiChoiceImageAnswers = this.multiChoiceImageAnswers
    val embedCode = this.embedCode
    val embedlyData = this.embedlyData
    val fullEmbeddedPage = this.fullEmbeddedPage
    val likertAnswers = this.likertAnswers
    val assignToGroupAnswers = this.assignToGroupAnswers
    val groupA = this.groupA
    val groupB = this.groupB
    // Not carried over to the mobile page data
    val questions = null
    val dragItems = null
    val hotspot = null
    val identifyImageItems = null
    val chain = null
    val groups = null
    val answers = null
    val hasPlaceholderAnswer = null
    val mandatory = mandatoryCorrect
    val imageSource = null
    val spots = this.spots
    val image_height = this.image_height
    val image_width = this.image_width
    // These two lines use opposite precedence. With visualFeedback true and phoneVisualFeedback
    // false, each keeps its own value. When one is null, both take the other's value. When both
    // are null, both become false.
    val showVisualFeedback = this.visualFeedback ?: this.phoneVisualFeedback ?: false
    val phoneVisualFeedback = this.phoneVisualFeedback ?: this.visualFeedback ?: false
    val rankingAnswers = this.rankingAnswers
    val orderImageAnswers = this.orderImageAnswers
    val orderVideoAnswers = this.orderVideoAnswers
    val placeholderText = this.placeholderText
    val labelText = this.labelText
    val videoSubtitleUrl = this.videoSubtitleUrl
    val scoringCriteria = this.scoringCriteria

    return Page.PageData(
        explanation = explanation,
        correctExplanation = correctExplanation,
        incorrectExplanation = incorrectExplanation,
        neutral = neutral,
        feedback = feedback,
        phoneFeedback = feedback,
        mandatoryCorrect = mandatoryCorrect,
        excludeFromTotalScore = excludeFromTotalScore,
        imageUrl = imageUrl,
        mobileImageUrl = mobileImageUrl,
        thumbnailUrl = thumbnailUrl,
        videoUrl = videoUrl,
        autoplay = autoPlay,
        multiChoiceAnswers = multiChoiceAnswers,
        allowMultipleAnswers = allowMultipleAnswers,
        multiChoiceImageAnswers = multiChoiceImageAnswers,
        embedCode = embedCode,
        embedlyData = embedlyData,
        fullEmbeddedPage = fullEmbeddedPage,
        likertAnswers = likertAnswers,
        assignToGroupAnswers = assignToGroupAnswers,
        groupA = groupA,
        groupB = groupB,
        questions = questions,
        dragItems = dragItems,
        hotspot= hotspot,
        identifyImageItems = identifyImageItems,
        chain = chain,
        groups= groups,
        answers = answers,
        hasPlaceholderAnswer = hasPlaceholderAnswer,
        phoneMandatoryCorrect = mandatory,
        imageSource = imageSource,
        spots = spots,
        image_height = image_height,
        image_width = image_width,
        visualFeedback = showVisualFeedback,
        phoneVisualFeedback = phoneVisualFeedback,
        rankingAnswers = rankingAnswers,
        orderImageAnswers = orderImageAnswers,
        orderVideoAnswers = orderVideoAnswers,
        placeholderText = placeholderText,
        labelText = labelText,
        videoSubtitleUrl = videoSubtitleUrl,
        scoringCriteria = scoringCriteria,
    )
}
