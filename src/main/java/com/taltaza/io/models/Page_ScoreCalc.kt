/*
 * Extension functions on Page grade the learner's answer against the page's data and return an
 * AnswerState, reading both without changing them. getPageAnswerState is the entry point: it skips
 * neutral or invalid pages and hands every other page to one checker chosen by its type. Choice
 * and assign checkers compare sorted id lists, the order and ranking checkers look each item's id
 * up in a string-keyed map, and the essay and Likert checkers only test that something was filled
 * in. A missing answer or data list gives InCorrect in most checkers, but gives None for Likert.
 */
package com.taltaza.io.models

fun Page.getAssignAnswerState(): AnswerState {
    // sorting makes the comparison ignore order: groupA [3,1] and correct ids [1,3] both become
    // [1,3]. Duplicates still count, so [1,1] does not equal [1].
    val score = answer?.groupA?.sorted()
    val score1 = answer?.groupB?.sorted()
    // only entries whose group is exactly "group_a" or "group_b" are used, and entries with any
    // other group value are ignored.
    val score2 = data?.assignToGroupAnswers?.filter { it.group == "group_a" }?.map { it.id }?.sorted()
    val score3 = data?.assignToGroupAnswers?.filter { it.group == "group_b" }?.map { it.id }?.sorted()

    // if any of the four lists is null the page falls through to InCorrect, while two empty lists
    // compare equal and can be Correct.
    if(score != null && score1 != null && score2 != null && score3 != null){
        return if(score == score2 && score1 == score3)
            AnswerState.Correct
        else
            AnswerState.InCorrect
    }

    return AnswerState.InCorrect
}

fun Page.getEssayAnswerState(): AnswerState {
    // with the flag absent or false every essay counts as Correct, even with no answer at all.
    val mandatoryCorrect = data?.mandatoryCorrect ?: false

    return if(mandatoryCorrect){
        if(answer?.text == null)
            AnswerState.InCorrect
        else if(answer?.text == "")
            AnswerState.InCorrect
        else
            AnswerState.Correct
    }
    else{
        AnswerState.Correct
    }
}

fun Page.getEssayPhotoAnswerState(): AnswerState {
    // same flag rule as the plain essay, and when the flag is set both the text and the image url
    // must be filled in.
    val mandatoryCorrect = data?.mandatoryCorrect ?: false

    return if(mandatoryCorrect){
        if(answer?.text == null)
            AnswerState.InCorrect
        else if(answer?.text == "")
            AnswerState.InCorrect
        else if(answer?.imageUrl == null)
            AnswerState.InCorrect
        else if(answer?.imageUrl == "")
            AnswerState.InCorrect
        else if(answer?.imageUrl == "null")
            AnswerState.InCorrect
        else
            AnswerState.Correct
    }
    else{
        AnswerState.Correct
    }
}

fun Page.getLikertAnswerState(): AnswerState {
    // a null map gives None, an empty map gives Correct, and any entry whose value converts to an
    // int of 0 or below gives None.
    answer?.likertAnswers?.let { likertAnswers ->
        for (likertAnswer in likertAnswers.entries) {
            if(likertAnswer.value.toInt() <= 0)
                return AnswerState.None
        }
    } ?: return AnswerState.None

    return AnswerState.Correct
}

fun Page.getMultipleChoiceAnswerState(): AnswerState {
    val answerIds = answer?.multiChoiceAnswers?.sorted()
    // only options whose correct flag is true are kept, so the picked ids must equal that whole
    // set: picking [2] when [2,5] are correct gives InCorrect.
    val correctAnswerIds = data?.multiChoiceAnswers?.filter { it.correct == true }?.map { it.id }?.sorted()

    if(answerIds != null && correctAnswerIds != null){
        return if(answerIds == correctAnswerIds)
            AnswerState.Correct
        else
            AnswerState.InCorrect
    }

    return AnswerState.InCorrect
}

fun Page.getMultipleChoiceImageAnswerState(): AnswerState {
    val answerIds = answer?.multiChoiceImageAnswers?.sorted()
    val correctAnswerIds = data?.multiChoiceImageAnswers?.filter { it.correct == true }?.map { it.id }?.sorted()

    if(answerIds != null && correctAnswerIds != null){
        return if(answerIds == correctAnswerIds)
            AnswerState.Correct
        else
            AnswerState.InCorrect
    }

    return AnswerState.InCorrect
}

fun Page.getOrderImageAnswerState(): AnswerState {
    // a missing list of items gives InCorrect, and an empty list gives Correct as long as
    // orderAnswers is present.
    data?.orderImageAnswers?.let { orderImageAnswers ->
        val orderAnswers = answer?.orderAnswers ?: return AnswerState.InCorrect
        // every item has to be stored under its own id with the matching value
        for(orderImageAnswer in orderImageAnswers){
            // for an item with id 7 the map must hold the key "7" with the value 7, and extra keys
            // in the map are ignored.
            if(orderAnswers.containsKey(orderImageAnswer.id.toString())){
                if(orderAnswers[orderImageAnswer.id.toString()] != orderImageAnswer.id){
                    return AnswerState.InCorrect
                }
            }
            else{
                return AnswerState.InCorrect
            }
        }
    } ?: return AnswerState.InCorrect

    return AnswerState.Correct
}

fun Page.getOrderVideoAnswerState(): AnswerState {
    // same rule as the image order check, applied to the video items and the same orderAnswers
    // map.
    data?.orderVideoAnswers?.let { orderVideoAnswers ->
        val orderAnswers = answer?.orderAnswers ?: return AnswerState.InCorrect
        // every item has to be stored under its own id with the matching value
        for(orderVideoAnswer in orderVideoAnswers){
            if(orderAnswers.containsKey(orderVideoAnswer.id.toString())){
                if(orderAnswers[orderVideoAnswer.id.toString()] != orderVideoAnswer.id){
                    return AnswerState.InCorrect
                }
            }
            else{
                return AnswerState.InCorrect
            }
        }
    } ?: return AnswerState.InCorrect

    return AnswerState.Correct
}

fun Page.getPageAnswerState(): AnswerState {
    // an absent neutral flag counts as false, so the page is graded.
    val neutral = data?.neutral ?: false

    return if(!neutral && this.isValidPage()){
        when (type) {
            Page.PageType.MultipleChoice -> {
                getMultipleChoiceAnswerState()
            }
            Page.PageType.MultipleChoiceImage -> {
                getMultipleChoiceImageAnswerState()
            }
            Page.PageType.Assign -> {
                getAssignAnswerState()
            }
            Page.PageType.Essay -> {
                getEssayAnswerState()
            }
            Page.PageType.PhotoEssay -> {
                getEssayPhotoAnswerState()
            }
            Page.PageType.Ranking -> {
                getRankingAnswerState()
            }
            Page.PageType.OrderImage -> {
                getOrderImageAnswerState()
            }
            Page.PageType.OrderVideo -> {
                getOrderVideoAnswerState()
            }
            Page.PageType.Likert -> {
                getLikertAnswerState()
            }
            else -> {
                // page types without a checker are never graded.
                AnswerState.None
            }
        }
    } else
        AnswerState.None
}

fun Page.getRankingAnswerState(): AnswerState {
    // same rule as the order checks, applied to the ranking items but still reading
    // answer.orderAnswers.
    data?.rankingAnswers?.let { rankingAnswers ->
        val orderAnswers = answer?.orderAnswers ?: return AnswerState.InCorrect
        // every item has to be stored under its own id with the matching value
        for(rankingAnswer in rankingAnswers){
            if(orderAnswers.containsKey(rankingAnswer.id.toString())){
                if(orderAnswers[rankingAnswer.id.toString()] != rankingAnswer.id){
                    return AnswerState.InCorrect
                }
            }
            else{
                return AnswerState.InCorrect
            }
        }
    } ?: return AnswerState.InCorrect

    return AnswerState.Correct
}
