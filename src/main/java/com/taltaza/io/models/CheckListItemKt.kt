/*
 * Provides copy helpers that return a new CheckListItem with one field replaced. The receiver is
 * left unchanged, even though checked and subCategoryId are mutable on it.
 */
@file:JvmName("CheckListItemKt")

package com.taltaza.io.models

fun CheckListItem.setCategoryId(newId: Long) = CheckListItem(
        id = id,
        title = title,
        sequence = sequence,
        checked = checked,
        dueDate = dueDate,
        subCategoryId = newId
)

fun CheckListItem.setChecked(checked: Boolean) = CheckListItem(
        id = id,
        title = title,
        sequence = sequence,
        checked = checked,
        dueDate = dueDate,
        subCategoryId = subCategoryId
)
