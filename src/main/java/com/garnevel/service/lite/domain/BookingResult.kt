package com.garnevel.service.lite.domain

import com.garnevel.core.model.ServiceAppointment
import com.garnevel.feature.service.AppointmentValidationError
import com.garnevel.feature.service.AvailabilityConflict

/**
 * The verdict of a booking use-case: the built row when it is free, or the
 * validation errors / diary conflicts against it.
 */
data class BookingResult(
    val appointment: ServiceAppointment? = null,
    val errors: List<AppointmentValidationError> = emptyList(),
    val conflicts: List<AvailabilityConflict> = emptyList(),
) {
    /**
     * All three must hold, so a result carrying errors or conflicts is never ok, even with a row.
     */
    val ok: Boolean get() = appointment != null && errors.isEmpty() && conflicts.isEmpty()
}
