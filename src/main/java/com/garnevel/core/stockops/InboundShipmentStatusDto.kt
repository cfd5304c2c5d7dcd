/*
 * Inbound shipment status with its wire string and a closed flag for Received or Cancelled.
 */
package com.garnevel.core.stockops

enum class InboundShipmentStatusDto(val wire: String) {
    Expected("Expected"), Received("Received"), Cancelled("Cancelled");

    val isClosed: Boolean get() = this == Received || this == Cancelled

    /**
     * Matches case-insensitively without trimming, so any unmatched string, such as "Received "
     * with a trailing space, falls back to Expected.
     */
    companion object { fun from(wire: String): InboundShipmentStatusDto = InboundShipmentStatusDto.entries.firstOrNull { it.wire.equals(wire, true) } ?: Expected }
}
