/*
 * Lists the tutorial kinds; each one's string appears in its drawable names.
 */
package com.taltaza.io.views.activities

enum class TutorialType (val type: String) {
    NewFeatures("new_features"),
    Manager("manager"),
    Introduction("introduction"),
    Messages("messages")
}
