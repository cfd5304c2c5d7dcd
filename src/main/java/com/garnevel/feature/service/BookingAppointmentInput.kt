package com.garnevel.feature.service

import com.garnevel.core.model.EMPTY_UUID
import java.math.BigDecimal
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Input for booking an appointment. [startTime]/[endTime] are absolute instants.
 * [customerId] defaults to [EMPTY_UUID] when omitted.
 */
data class BookingAppointmentInput(
    val customerId: UUID = EMPTY_UUID,
    val customerName: String,
    val customerPhone: String,
    val serviceDefinitionId: UUID,
    val productId: UUID,
    val providerId: UUID,
    val startTime: OffsetDateTime,
    val endTime: OffsetDateTime,
    val duration: Int,
    val notes: String? = null,
    /** Optional deposit amount; null when none is given. */
    val depositAmount: BigDecimal? = null,
)
