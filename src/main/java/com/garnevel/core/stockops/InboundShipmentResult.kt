/*
 * Wraps a shipment operation's outcome: success and found flags, optional error text and the
 * optional shipment.
 */
package com.garnevel.core.stockops

data class InboundShipmentResult(
    val success: Boolean,
    val found: Boolean,
    val error: String?,
    val shipment: InboundShipmentDto?
)
