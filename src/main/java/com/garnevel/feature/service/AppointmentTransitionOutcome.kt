/*
 * Holds a transition result, accepted only when an appointment is present and errors is empty.
 */
package com.garnevel.feature.service

import com.garnevel.core.model.ServiceAppointment

data class AppointmentTransitionOutcome(
    val appointment: ServiceAppointment? = null,
    val errors: List<String> = emptyList(),
) {
    val accepted: Boolean get() = appointment != null && errors.isEmpty()
}
