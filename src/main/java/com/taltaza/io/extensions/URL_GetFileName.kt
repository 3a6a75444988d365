package com.taltaza.io.extensions

import java.net.URL

/**
Used to get the file[name] from a [URL] whilst ignoring the query string that might be appended
 */
fun URL.getFileName(): String {
    // The file holds the path plus any query, so "/a/b.pdf?x=1" gives "b.pdf".
    return file
        .substring(file.lastIndexOf('/') + 1)
        .split("\\?".toRegex(), 0)
        .let { it.take(it.indexOfLast { fileName -> fileName.isNotEmpty() } + 1) }.firstOrNull().orEmpty()
        .split("#".toRegex(), 0)
        .let { it.take(it.indexOfLast { fileName -> fileName.isNotEmpty() } + 1) }.firstOrNull().orEmpty()
}
