package com.garnevel.feature.service

import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.ServiceAppointment
import java.time.OffsetDateTime

/**
 * Validate a built/edited [appointment]: checks its invariants and returns it unchanged when
 * clean, otherwise the typed errors.
 *
 * The start rule depends on [isNewBooking]:
 *   - booking (`isNewBooking`)     → start must be strictly after [now] (not *at* now)
 *   - amending (`!isNewBooking`)   → start must NOT already be in the past (`< now`), but may
 *     equal [now]
 * Both always require `endTime > startTime`, a duration of 15–480 minutes and a non-negative
 * deposit.
 */
internal fun validated(
    appointment: ServiceAppointment,
    now: OffsetDateTime,
    isNewBooking: Boolean,
): AppointmentBuildResult {
    // Every check runs, so the caller gets all failures together, not just the first.
    val errors = mutableListOf<AppointmentValidationError>()
    if (appointment.customerName.isNullOrBlank()) errors += AppointmentValidationError.CustomerName
    if (appointment.customerPhone.isNullOrBlank()) errors += AppointmentValidationError.CustomerPhone
    if (appointment.serviceDefinitionId == EMPTY_UUID) errors += AppointmentValidationError.ServiceDefinition
    if (appointment.productId == EMPTY_UUID) errors += AppointmentValidationError.Product
    if (appointment.employeeId == EMPTY_UUID) errors += AppointmentValidationError.Provider
    if (isNewBooking) {
        // isAfter is false at equality, so a new booking starting exactly at now is rejected.
        if (!appointment.startTime.isAfter(now)) errors += AppointmentValidationError.StartNotFuture
    } else {
        // isBefore is false at equality, so an amended start equal to now passes.
        if (appointment.startTime.isBefore(now)) errors += AppointmentValidationError.StartInPast
    }
    if (!appointment.endTime.isAfter(appointment.startTime)) errors += AppointmentValidationError.EndNotAfterStart
    // Inclusive range: 15 and 480 minutes pass, 14 and 481 fail.
    if (appointment.duration !in 15..480) errors += AppointmentValidationError.Duration
    // A null deposit is skipped, and zero passes.
    appointment.depositAmount?.let { if (it.signum() < 0) errors += AppointmentValidationError.NegativeDeposit }

    return if (errors.isEmpty()) AppointmentBuildResult(appointment) else AppointmentBuildResult(errors = errors)
}
