/*
 * Builds a walk-in ServiceAppointment that is already CheckedIn with WalkIn source, then passes it
 * to validated with isNewBooking false.
 */
package com.garnevel.feature.service

import com.garnevel.core.model.AppointmentSource
import com.garnevel.core.model.AppointmentStatus
import com.garnevel.core.model.ServiceAppointment

import java.time.OffsetDateTime
import java.util.UUID

object WalkInAppointmentBuilder {
    /**
     * newId is called once per build, and providerId becomes the appointment's employeeId.
     */
    fun build(
        input: WalkInAppointmentInput,
        now: OffsetDateTime,
        newId: () -> UUID,
    ): AppointmentBuildResult = validated(ServiceAppointment(
        serviceAppointmentId = newId(),
        customerId = input.customerId,
        customerName = input.customerName,
        customerPhone = input.customerPhone,
        productId = input.productId,
        serviceDefinitionId = input.serviceDefinitionId,
        employeeId = input.providerId,
        startTime = input.startTime,
        endTime = input.endTime,
        duration = input.duration,
        source = AppointmentSource.WalkIn,
        status = AppointmentStatus.CheckedIn,
        depositAmount = input.depositAmount,
        depositPaid = input.depositPaid,
        notes = input.notes,
    ), now, isNewBooking = false)
}
