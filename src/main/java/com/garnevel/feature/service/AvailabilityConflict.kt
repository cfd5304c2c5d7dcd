package com.garnevel.feature.service

/**
 * Names the kinds of conflict that can make an availability check fail.
 */
enum class AvailabilityConflict {
    NotWorking,
    OutsideWorkingHours,
    ProviderBusy,
    EmptyWindow,
}
