/*
 * Content kinds for inserts, each carrying a fixed integer type code.
 */
package com.taltaza.io.views.widgets

enum class InsertType(val type: Int) {
    text(0),
    image(1),
    video(2)
}
