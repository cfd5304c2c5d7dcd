/*
 * Carries the outcome of AppointmentMover.move: the moved appointment, or the errors that rejected
 * it.
 */
package com.garnevel.feature.service

import com.garnevel.core.model.ServiceAppointment

/** @see AppointmentMover */
data class AppointmentMoveResult(
    val appointment: ServiceAppointment? = null,
    val errors: List<AppointmentMoveError> = emptyList(),
) {
    /**
     * Requires both a moved appointment and an empty error list.
     */
    val isValid: Boolean get() = appointment != null && errors.isEmpty()
}
