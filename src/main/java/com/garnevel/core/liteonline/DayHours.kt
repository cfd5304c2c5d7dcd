package com.garnevel.core.liteonline

/**
 * The opening hours for one day: a list of [TimeRange]s.
 * An empty [ranges] list means the business is closed that day.
 */
data class DayHours(
    val day: Int,
    val ranges: List<TimeRange>,
) {
    /**
     * Derived, not stored: any day without ranges reads as closed.
     */
    val closed: Boolean get() = ranges.isEmpty()
}
