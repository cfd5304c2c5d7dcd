/*
 * Turns a day's appointments into display rows. rows sorts them by start instant, breaking ties by
 * customer name with null treated as empty text. It looks up service and provider names by id,
 * leaving missing entries as empty text, and tags each row with a chip. openCount then counts rows
 * whose chip is Booked, Confirmed or InProgress.
 */
package com.garnevel.service.lite.domain

import com.garnevel.core.model.AppointmentStatus
import com.garnevel.core.model.Employee
import com.garnevel.core.model.Product
import com.garnevel.core.model.ServiceAppointment

import java.util.UUID

object TodayBoard {
    /**
     * The when has no else branch, so a new status will not compile until it is mapped here.
     */
    fun chip(status: AppointmentStatus): StatusChip =
        when (status) {
            AppointmentStatus.Booked -> StatusChip.Booked
            AppointmentStatus.Confirmed -> StatusChip.Confirmed
            // Both statuses share the InProgress chip, so either one allows a sale but not
            // check-in.
            AppointmentStatus.CheckedIn,
            AppointmentStatus.InService -> StatusChip.InProgress
            AppointmentStatus.Completed -> StatusChip.Completed
            AppointmentStatus.NoShow -> StatusChip.NoShow
            AppointmentStatus.Cancelled -> StatusChip.Cancelled
        }

    /** Sorted by startTime, tie-break customer name. */
    fun rows(
        appointments: List<ServiceAppointment>,
        products: Map<UUID, Product>,
        employees: Map<UUID, Employee>
    ): List<TodayRow> =
        appointments
            .sortedWith(
                compareBy<ServiceAppointment> { it.startTime.toInstant() }
                    .thenBy { it.customerName.orEmpty() }
            ).map { a ->
                TodayRow(
                    appointment = a,
                    serviceName = products[a.productId]?.name.orEmpty(),
                    providerName = employees[a.employeeId]?.name.orEmpty(),
                    chip = chip(a.status)
                )
            }

    /** Count of rows not started or in progress. */
    fun openCount(rows: List<TodayRow>): Int = rows.count { it.notStarted || it.chip == StatusChip.InProgress }
}
