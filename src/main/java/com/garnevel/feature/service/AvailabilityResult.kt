/*
 * Reports an availability check: the window counts as free only when conflicts is empty.
 */
package com.garnevel.feature.service

data class AvailabilityResult(
    val conflicts: List<AvailabilityConflict> = emptyList(),
    val working: List<WorkingInterval> = emptyList(),
    val overlapping: Int = 0,
) {
    val isFree: Boolean get() = conflicts.isEmpty()
}
