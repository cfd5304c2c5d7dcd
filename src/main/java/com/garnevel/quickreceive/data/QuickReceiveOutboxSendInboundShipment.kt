/*
 * Pairs one inbound shipment receive with a sender, so the send can be started later with no
 * arguments.
 */
package com.garnevel.quickreceive.data

import com.garnevel.core.stockops.InboundShipmentReceive
import com.garnevel.core.stockops.InboundShipmentResult

/** Sends one inbound shipment receive through `sender` for `QuickReceiveOutbox.drainParcelStatusesWith`. */
internal class QuickReceiveOutboxSendInboundShipment(
    private val sender: suspend (InboundShipmentReceive) -> InboundShipmentResult,
    private val receive: InboundShipmentReceive,
) {
    /**
     * Each call sends the bound receive again.
     */
    suspend operator fun invoke(): InboundShipmentResult = sender(receive)
}
