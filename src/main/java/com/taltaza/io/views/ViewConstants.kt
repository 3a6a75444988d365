/*
 * Alpha levels on a 0 to 255 scale, where 153 is 60 percent of 255.
 */
package com.taltaza.io.views

const val ALPHA_10 = 25
const val ALPHA_20 = 50
const val ALPHA_60 = 153
