package com.garnevel.core.litechoices

/**
 * Which page the shared-choices flow opens on. The sub-page starts carry only the
 * group's key; the flow looks the group up and falls back to the list.
 */
sealed interface SharedStart {
    /** The list of groups. */
    data object List : SharedStart

    /** The edit page of the group with [key]. */
    data class Edit(val key: String) : SharedStart

    /** The dish assignment page of the group with [key]. */
    data class Assign(val key: String) : SharedStart
}
