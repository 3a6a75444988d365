/*
 * Common id and optional title shared by manager tip items such as ManagerTipCategory.
 */
package com.taltaza.io.models

interface ManagerTipItem {
    val id: Long
    val title: String?
}
