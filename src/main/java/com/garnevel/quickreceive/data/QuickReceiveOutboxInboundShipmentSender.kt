/*
 * Lets a `StockOpsApiClient` be called like a function that receives inbound shipments.
 */
package com.garnevel.quickreceive.data

import com.garnevel.core.stockops.InboundShipmentReceive
import com.garnevel.core.stockops.InboundShipmentResult
import com.garnevel.core.stockops.StockOpsApiClient

/** Reference to `StockOpsApiClient.receiveInboundShipment` used by `QuickReceiveOutbox.drainParcelStatuses`. */
internal class QuickReceiveOutboxInboundShipmentSender(
    private val receiver: StockOpsApiClient,
) {
    /**
     * Delegates directly, so results and exceptions from the client pass through untouched.
     */
    suspend operator fun invoke(receive: InboundShipmentReceive): InboundShipmentResult =
        receiver.receiveInboundShipment(receive)
}
