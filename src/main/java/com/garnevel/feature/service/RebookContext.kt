/*
 * Links a previous appointment to its rebooked one and carries the customer details. source
 * defaults to Rebook.
 */
package com.garnevel.feature.service

import com.garnevel.core.model.AppointmentSource
import java.util.UUID

data class RebookContext(
    val previousAppointmentId: UUID,
    val newAppointmentId: UUID,
    val customerId: UUID,
    val customerName: String?,
    val customerPhone: String?,
    val serviceDefinitionId: UUID,
    val productId: UUID,
    val providerId: UUID,
    val source: AppointmentSource = AppointmentSource.Rebook,
)
