// Stand-in for Android Link Preview's SourceContent (com.leocardz.link.preview.library, not served
// here): what a preview found on a page. finalUrl is the address after redirects, empty when the
// page could not be read.
package com.leocardz.link.preview.library

class SourceContent {
    var url: String = ""
    var finalUrl: String = ""
    var title: String = ""
    var description: String = ""
    var images: List<String> = emptyList()
}
