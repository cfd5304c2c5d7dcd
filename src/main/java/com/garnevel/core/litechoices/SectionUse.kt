package com.garnevel.core.litechoices

/**
 * How many of one section's dishes a group covers.
 */
data class SectionUse(val section: String, val dishes: List<ChoiceDish>, val using: Int) {
    /**
     * Any using dish turns the section on; off sections report leftOut as 0.
     */
    val on: Boolean get() = using > 0

    /** How many of the section's dishes do without. */
    val leftOut: Int get() = if (using > 0) dishes.size - using else 0
}
