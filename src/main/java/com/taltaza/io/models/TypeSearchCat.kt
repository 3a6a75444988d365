/*
 * Declares a shared, nullable Long type value for implementing types to supply.
 */
package com.taltaza.io.models

interface TypeSearchCat {
    val type: Long?
}
