/*
 * Describes one time window from start to end, free only when no conflicts are listed.
 */
package com.garnevel.feature.service

import java.time.OffsetDateTime

data class AvailabilitySlot(
    val start: OffsetDateTime,
    val end: OffsetDateTime,
    val conflicts: List<AvailabilityConflict> = emptyList(),
) {
    val isFree: Boolean get() = conflicts.isEmpty()
}
