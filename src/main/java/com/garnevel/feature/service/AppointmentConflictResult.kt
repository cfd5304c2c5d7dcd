package com.garnevel.feature.service

/** @see AppointmentConflictChecker */
data class AppointmentConflictResult(
    val conflicts: List<AppointmentConflict> = emptyList(),
    /** How many live bookings for this provider overlap the window ([0, infinity)). */
    val overlappingCount: Int = 0,
) {
    /** At least one conflict was found for the proposed slot. */
    val hasConflict: Boolean get() = conflicts.isNotEmpty()

    /**
     * The shared result for an un-staffed draft; it has no conflicts, so hasConflict is false.
     */
    companion object {
        /** The clean result: 0 overlapping bookings, no conflict. */
        val ok = AppointmentConflictResult(overlappingCount = 0)
    }
}
