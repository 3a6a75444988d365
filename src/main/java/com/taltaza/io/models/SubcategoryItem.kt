/*
 * Declares a shared, nullable subcategory id for types that implement it.
 */
package com.taltaza.io.models

interface SubcategoryItem {
    val subCategoryId: Long?
}
