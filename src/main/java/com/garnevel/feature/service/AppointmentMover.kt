package com.garnevel.feature.service

import com.garnevel.core.model.AppointmentStatus
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.ServiceAppointment
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Reschedule a committed booking to a new time and provider.
 *
 * The invariants a moved row must satisfy: the booking is still movable, the new start is in the
 * future relative to [now], the window is strictly forward, the duration is sane and the provider
 * is not the placeholder. [move] returns either the copied, moved [ServiceAppointment] or the
 * typed [AppointmentMoveError] list, and writes nothing.
 */
object AppointmentMover {

    /** Only bookings in these statuses may be rescheduled. */
    private val MOVABLE = setOf(AppointmentStatus.Booked, AppointmentStatus.Confirmed)

    fun move(
        appointment: ServiceAppointment,
        startTime: OffsetDateTime,
        endTime: OffsetDateTime,
        duration: Int,
        providerId: UUID,
        note: String?,
        now: OffsetDateTime,
    ): AppointmentMoveResult {
        val errors = mutableListOf<AppointmentMoveError>()
        // Any status other than Booked or Confirmed, including Cancelled and Completed, is
        // rejected.
        if (appointment.status !in MOVABLE) errors += AppointmentMoveError.NotMovable
        // Unlike amending in validated, a start equal to now is rejected here.
        if (!startTime.isAfter(now)) errors += AppointmentMoveError.StartNotFuture
        if (!endTime.isAfter(startTime)) errors += AppointmentMoveError.EndNotAfterStart
        // duration is checked as given; it is not compared with endTime minus startTime.
        if (duration !in 15..480) errors += AppointmentMoveError.Duration
        if (providerId == EMPTY_UUID) errors += AppointmentMoveError.Provider
        // Nothing is copied when any check fails, so appointment is null in that result.
        if (errors.isNotEmpty()) return AppointmentMoveResult(errors = errors)

        // Everything not moved (identity, service definition, provenance) is kept by `copy`.
        val moved = appointment.copy(
            employeeId = providerId,
            startTime = startTime,
            endTime = endTime,
            duration = duration,
            notes = note,
        )
        return AppointmentMoveResult(appointment = moved)
    }
}
