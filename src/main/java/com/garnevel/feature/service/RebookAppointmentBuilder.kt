/*
 * Creates a new Booked appointment for the previous appointment's customer, product and service
 * definition. It sets the source to Rebook, links back through rebookedFromAppointmentId, and
 * passes the appointment to validated with now and true.
 */
package com.garnevel.feature.service

import com.garnevel.core.model.AppointmentSource
import com.garnevel.core.model.AppointmentStatus
import com.garnevel.core.model.ServiceAppointment
import java.time.OffsetDateTime
import java.util.UUID

object RebookAppointmentBuilder {
    /**
     * providerId defaults to the previous employee, so the rebook keeps that provider unless
     * another is passed. newId is called once for the new id. durationMinutes is stored as given
     * and is not derived from startTime and endTime.
     */
    fun build(
        previous: ServiceAppointment,
        startTime: OffsetDateTime,
        endTime: OffsetDateTime,
        durationMinutes: Int,
        notes: String?,
        now: OffsetDateTime,
        providerId: UUID = previous.employeeId,
        newId: () -> UUID,
    ): AppointmentBuildResult = validated(
        ServiceAppointment(
            serviceAppointmentId = newId(),
            customerId = previous.customerId,
            employeeId = providerId,
            productId = previous.productId,
            serviceDefinitionId = previous.serviceDefinitionId,
            startTime = startTime,
            endTime = endTime,
            duration = durationMinutes,
            status = AppointmentStatus.Booked,
            customerName = previous.customerName,
            customerPhone = previous.customerPhone,
            notes = notes,
            source = AppointmentSource.Rebook,
            rebookedFromAppointmentId = previous.serviceAppointmentId,
        ),
        now,
        true,
    )
}
