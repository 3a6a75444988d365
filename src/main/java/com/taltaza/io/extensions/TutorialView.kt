/*
 * A plain View that only holds a tutorialText string, empty by default.
 */
package com.taltaza.io.extensions

import android.content.Context
import android.util.AttributeSet
import android.view.View

class TutorialView : View {
    var tutorialText: String = ""

    constructor(context: Context, atr: AttributeSet) : super(context, atr)

}
