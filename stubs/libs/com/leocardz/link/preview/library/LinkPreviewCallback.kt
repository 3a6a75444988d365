// Stand-in for Android Link Preview's LinkPreviewCallback (com.leocardz.link.preview.library, not
// served here): onPre when a preview starts, onPos with the result (isNull when nothing was found).
package com.leocardz.link.preview.library

interface LinkPreviewCallback {
    fun onPre()

    fun onPos(sourceContent: SourceContent, isNull: Boolean)
}
