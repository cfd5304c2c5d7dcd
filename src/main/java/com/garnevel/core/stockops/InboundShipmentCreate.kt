/*
 * Holds the input for logging a newly arrived parcel at a store; the note and employee may be
 * null, and photos default to an empty list.
 */
package com.garnevel.core.stockops

import java.time.OffsetDateTime
import java.util.UUID

data class InboundShipmentCreate(
    val storeId: UUID,
    val senderName: String,
    val carrier: String,
    val trackingNumber: String,
    val condition: ParcelConditionDto,
    val note: String?,
    val employeeId: UUID?,
    val at: OffsetDateTime,
    val photos: List<ParcelPhotoUpload> = emptyList()
)
