/*
 * Pairs an appointment with its display names and chip; every action flag is derived from the chip
 * alone.
 */
package com.garnevel.service.lite.domain

import com.garnevel.core.model.ServiceAppointment

import java.util.UUID

data class TodayRow(
    val appointment: ServiceAppointment,
    val serviceName: String,
    val providerName: String,
    val chip: StatusChip
) {
    val id: UUID get() = appointment.serviceAppointmentId

    /** Booked/Confirmed — hasn't started. Gates Check-In, No-show and Cancel. */
    val notStarted: Boolean get() = chip == StatusChip.Booked || chip == StatusChip.Confirmed

    /** Actionable. */
    val canCheckIn: Boolean get() = notStarted
    /**
     * A sale can also start after check-in or while the appointment is in service.
     */
    val canStartSale: Boolean get() = notStarted || chip == StatusChip.InProgress
    val canNoShow: Boolean get() = notStarted
    val canCancel: Boolean get() = notStarted
}
