package com.garnevel.core.litechoices

/**
 * What is on screen.
 */
sealed interface Page {
    /** Editing a group's name, kind and options. */
    data class Edit(val draft: SharedGroup, val isNew: Boolean) : Page

    /** Choosing which dishes get the group. */
    data class Assign(val draft: SharedGroup, val isNew: Boolean) : Page

    /** The list of groups. */
    data object List : Page
}
