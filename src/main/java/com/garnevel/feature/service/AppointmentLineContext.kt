package com.garnevel.feature.service

import com.garnevel.core.model.AppointmentSource
import java.util.UUID

/** Provenance of a ticket line that came from an appointment. */
data class AppointmentLineContext(
    val appointmentId: UUID,
    val serviceDefinitionId: UUID,
    val source: AppointmentSource,
)
