/*
 * Builds a fresh Booked appointment from booking input and hands it to validated with isNewBooking
 * set, returning that result as is.
 */
package com.garnevel.feature.service

import com.garnevel.core.model.AppointmentSource
import com.garnevel.core.model.AppointmentStatus
import com.garnevel.core.model.ServiceAppointment
import java.time.OffsetDateTime
import java.util.UUID

object BookingAppointmentBuilder {
    /**
     * newId runs once per call, so every build gets a new id. Status and source are fixed rather
     * than read from input, and providerId is stored as employeeId.
     */
    fun build(
        input: BookingAppointmentInput,
        now: OffsetDateTime,
        newId: () -> UUID,
    ): AppointmentBuildResult = validated(
        ServiceAppointment(
            serviceAppointmentId = newId(),
            customerId = input.customerId,
            customerName = input.customerName,
            customerPhone = input.customerPhone,
            serviceDefinitionId = input.serviceDefinitionId,
            productId = input.productId,
            employeeId = input.providerId,
            startTime = input.startTime,
            endTime = input.endTime,
            duration = input.duration,
            status = AppointmentStatus.Booked,
            source = AppointmentSource.Phone,
            notes = input.notes,
            depositAmount = input.depositAmount,
        ),
        now,
        isNewBooking = true,
    )
}
