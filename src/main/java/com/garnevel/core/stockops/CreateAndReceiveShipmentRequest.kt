package com.garnevel.core.stockops

import java.time.OffsetDateTime
import java.util.UUID

/** Creates a parcel that was not announced and receives it in the same call, photos included. */
data class CreateAndReceiveShipmentRequest(
    val storeId: UUID,
    val sender: InboundShipmentSenderDto,
    val carrier: String,
    val tracking: InboundShipmentTrackingDto,
    val condition: ParcelConditionDto,
    val photos: List<ParcelPhotoUpload> = emptyList(),
    val receiveNote: String? = null,
    val changedByEmployeeId: UUID? = null,
    val eventTimestamp: OffsetDateTime = OffsetDateTime.now(),
)
