package com.garnevel.core.stockops

/** Who sent a parcel; [skinVariant] picks how the sender is drawn ("generic" by default). */
data class InboundShipmentSenderDto(
    val name: String,
    val skinVariant: String = "generic",
)
