package com.taltaza.io.models

// Patching Page with null answer
fun fixPageWithNullAnswer(page: Page): Page {
    // Copies every field and substitutes a PreviousAnswer with all nine fields null, so the
    // result's answer is never null.
    return Page(
        id = page.id,
        title = page.title,
        description = page.description,
        info = page.info,
        score = page.score,
        type = page.type,
        data = page.data,
        sequence = page.sequence,
        status = page.status,
        isFavorite = page.isFavorite,
        answer = page.answer ?: Page.PreviousAnswer(null, null, null, null, null, null, null, null, null),
        glossaryTags = page.glossaryTags,
        directLink = page.directLink,
        userLeaderboardScore = page.userLeaderboardScore
    )
}

// Case-insensitive check for the "Draft" status
fun Page.isDraft(): Boolean = status?.equals("Draft", true) ?: false
