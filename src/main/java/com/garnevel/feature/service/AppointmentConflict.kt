package com.garnevel.feature.service

/**
 * Why a proposed appointment slot collides with existing bookings, as reported by
 * [AppointmentConflictChecker].
 */
enum class AppointmentConflict {
    /** The provider is at/over `maxConcurrent` for part of the proposed window. */
    ProviderDoubleBooked,

    /** The proposed window is empty or inverted (end not after start) — not a real slot. */
    EmptyWindow,
}
