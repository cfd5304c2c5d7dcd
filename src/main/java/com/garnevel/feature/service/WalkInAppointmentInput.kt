/*
 * Holds the walk-in form data that WalkInAppointmentBuilder copies into an appointment. customerId
 * defaults to EMPTY_UUID, notes and deposit amount to null, and depositPaid to false.
 */
package com.garnevel.feature.service

import com.garnevel.core.model.EMPTY_UUID

import java.math.BigDecimal
import java.time.OffsetDateTime
import java.util.UUID

data class WalkInAppointmentInput(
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
    val depositAmount: BigDecimal? = null,
    val depositPaid: Boolean = false,
)
