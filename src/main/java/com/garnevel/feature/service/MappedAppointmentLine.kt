package com.garnevel.feature.service

import com.garnevel.core.model.LineItem
import java.util.UUID

/** Result of mapping an appointment line to a ticket line. */
internal data class MappedAppointmentLine(
    val line: LineItem,
    val ticketCustomerId: UUID,
    val ticketCustomerName: String,
    val context: AppointmentLineContext,
)
