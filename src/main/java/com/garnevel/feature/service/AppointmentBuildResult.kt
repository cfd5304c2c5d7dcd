package com.garnevel.feature.service

import com.garnevel.core.model.ServiceAppointment

/** Outcome of [validated]: the clean [appointment], or the [errors] that kept it from being accepted. */
data class AppointmentBuildResult(
    val appointment: ServiceAppointment? = null,
    val errors: List<AppointmentValidationError> = emptyList(),
) {
    /**
     * Valid only when both hold; a result carrying an appointment and errors still counts as
     * invalid.
     */
    val isValid: Boolean get() = appointment != null && errors.isEmpty()
}
