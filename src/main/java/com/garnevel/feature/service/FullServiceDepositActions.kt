/*
 * Suspending contract that takes an appointment, a ticket and a receipt number and returns
 * nothing.
 */
package com.garnevel.feature.service

import com.garnevel.core.model.ServiceAppointment
import com.garnevel.core.model.Ticket

interface FullServiceDepositActions {
    suspend fun applyToBill(
        appointment: ServiceAppointment,
        ticket: Ticket,
        receiptNo: String,
    )
}
