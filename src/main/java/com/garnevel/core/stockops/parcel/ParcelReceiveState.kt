package com.garnevel.core.stockops.parcel

import com.garnevel.core.stockops.InboundShipmentDto
import java.util.UUID

/**
 * UI state for the parcel intake screen.
 */
data class ParcelReceiveState(
    /** Parcel shipments to display. */
    val parcels: List<InboundShipmentDto> = emptyList(),
    /** Ids of parcels with an operation still in progress. */
    val pendingIds: Set<UUID> = emptySet(),
    /** Carrier options available for selection. */
    val carriers: List<CarrierOption> = emptyList(),
    val loading: Boolean = false,
    /** Status message to display; null when there is none. */
    val message: String? = null,
    val isError: Boolean = false,
)
