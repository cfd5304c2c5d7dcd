package com.garnevel.feature.service

import com.garnevel.core.model.AppointmentStatus
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.ServiceAppointment

/**
 * Advisory calendar check — is the provider of [draft] free for its slot?
 *
 * Counts the live bookings in [existing] held by the same [ServiceAppointment.employeeId] whose
 * window overlaps the proposed one (its end widened by [bufferMinutes]). When that count reaches
 * [maxConcurrent] (at least 1) the slot is reported as [AppointmentConflict.ProviderDoubleBooked].
 *
 * A *released* booking (cancelled / no-show / completed) frees its slot. A draft without a
 * provider has nothing to collide with; an empty or inverted window is reported as
 * [AppointmentConflict.EmptyWindow]. Pure: no I/O, no clock, no state.
 */
object AppointmentConflictChecker {

    /** Statuses that no longer hold a provider → a slot they occupied is free again. */
    private val RELEASED_STATUSES = setOf(
        AppointmentStatus.Cancelled,
        AppointmentStatus.NoShow,
        AppointmentStatus.Completed,
    )

    fun check(
        draft: ServiceAppointment,
        existing: List<ServiceAppointment>,
        bufferMinutes: Int = 0,
        maxConcurrent: Int = 1,
    ): AppointmentConflictResult {
        // No provider to collide with (un-staffed booking) → nothing to conflict on.
        if (draft.employeeId == EMPTY_UUID) return AppointmentConflictResult.ok
        // Reached only when a provider is set, so an un-staffed draft with an inverted window
        // still gets ok. An inverted window returns before counting, so overlappingCount is 0.
        if (!draft.endTime.isAfter(draft.startTime)) {
            return AppointmentConflictResult(listOf(AppointmentConflict.EmptyWindow), overlappingCount = 0)
        }
        // A negative buffer counts as 0, so the window never shrinks. Example: end 10:00 with
        // buffer 15 makes a booking starting at 10:10 collide.
        val bufferedEnd = draft.endTime.plusMinutes(bufferMinutes.coerceAtLeast(0).toLong())

        // Live bookings held by THIS provider that overlap the proposed window (its end widened by
        // the buffer). Half-open: a booking ending exactly at the proposed start doesn't collide
        // (adjacent slots are fine).
        val overlapping = existing.count { b ->
            b.serviceAppointmentId != draft.serviceAppointmentId &&   // not the slot being edited
                b.employeeId == draft.employeeId &&
                b.status !in RELEASED_STATUSES &&
                b.startTime.isBefore(bufferedEnd) &&
                b.endTime.isAfter(draft.startTime)
        }

        // maxConcurrent below 1 counts as 1. With the default 1, one overlapping booking is a
        // conflict; with 2, one overlap is allowed and two are not.
        return if (overlapping >= maxConcurrent.coerceAtLeast(1)) {
            AppointmentConflictResult(conflicts = listOf(AppointmentConflict.ProviderDoubleBooked),
                overlappingCount = overlapping)
        } else {
            AppointmentConflictResult(overlappingCount = overlapping)
        }
    }
}
