package com.garnevel.core.stockops

/** A parcel's tracking number and the carrier code that issued it. */
data class InboundShipmentTrackingDto(
    val trackingNumber: String,
    val provider: String,
)
