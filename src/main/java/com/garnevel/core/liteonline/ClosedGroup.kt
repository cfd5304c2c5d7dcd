package com.garnevel.core.liteonline

/**
 * A run of closed days that share the same [note], spanning [first] to [last].
 */
data class ClosedGroup(
    val note: String?,
    val first: String,
    val last: String,
    val dates: List<String>,
) {
    /**
     * Counts the listed dates, not the days between first and last.
     */
    val count: Int get() = dates.size
}
