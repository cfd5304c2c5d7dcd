/*
 * Input for receiving an existing inbound shipment by its id and recording the parcel's condition;
 * photos default to an empty list.
 */
package com.garnevel.core.stockops

import java.time.OffsetDateTime
import java.util.UUID

data class InboundShipmentReceive(
    val inboundShipmentId: UUID,
    val condition: ParcelConditionDto,
    val note: String?,
    val employeeId: UUID?,
    val at: OffsetDateTime,
    val photos: List<ParcelPhotoUpload> = emptyList()
)
