// Stand-in for Android Link Preview's SearchUrls (com.leocardz.link.preview.library, not served
// here): finds the web addresses in a text.
package com.leocardz.link.preview.library

object SearchUrls {
    private val urlPattern = Regex("""(?i)\b(?:https?://|www\.)[^\s<>"]+""")

    /**
     * The addresses in order of appearance; a "www." address gets "http://" in front.
     */
    fun matches(text: String): ArrayList<String> {
        val urls = ArrayList<String>()
        for (match in urlPattern.findAll(text)) {
            val url = match.value.trimEnd('.', ',', ';', ':', '!', '?', ')')
            urls.add(if (url.startsWith("www.", ignoreCase = true)) "http://$url" else url)
        }
        return urls
    }
}
