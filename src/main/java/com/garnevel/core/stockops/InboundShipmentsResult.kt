/*
 * Carries a success flag, optional error text and the loaded inbound shipments.
 */
package com.garnevel.core.stockops

data class InboundShipmentsResult(
    val success: Boolean,
    val error: String?,
    val shipments: List<InboundShipmentDto>,
)
