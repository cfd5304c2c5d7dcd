/*
 * Describes an inbound shipment as it is returned to callers; carrier, tracking, expected date,
 * condition, receiver and lateness may be null, while photoCount defaults to zero.
 */
package com.garnevel.core.stockops

import java.time.LocalDate
import java.util.UUID

data class InboundShipmentDto(
    val inboundShipmentId: UUID,
    val no: String,
    val status: InboundShipmentStatusDto,
    val supplierName: String,
    val carrier: String?,
    val trackingNumber: String?,
    val expectedDate: LocalDate?,
    val note: String?,
    val condition: ParcelConditionDto?,
    val conditionNote: String?,
    val receivedBy: String?,
    val daysLate: Int?,
    val photoCount: Int = 0
)
