package com.garnevel.core.stockops

/** Outcome of [StockOpsApiClient.createAndReceiveInboundShipment]. */
sealed interface CreateAndReceiveShipmentResult {
    /** The parcel was created and received; [shipment] is the stored row. */
    data class Success(val shipment: InboundShipmentDto) : CreateAndReceiveShipmentResult

    /** Nothing was stored; [error] says why. */
    data class Failure(val error: String) : CreateAndReceiveShipmentResult
}
