/*
 * Lets a `StockOpsApiClient` be called like a function that replaces connected consignment
 * mappings.
 */
package com.garnevel.quickreceive.data

import com.garnevel.core.stockops.ConnectedMappingReplaceRequest
import com.garnevel.core.stockops.ConnectedMappingReplaceResult
import com.garnevel.core.stockops.StockOpsApiClient

/** Reference to `StockOpsApiClient.replaceConnectedConsignmentMapping` used by `QuickReceiveOutbox.drainConnectedMappingReplacements`. */
internal class QuickReceiveOutboxMappingReplacementSender(
    private val receiver: StockOpsApiClient,
) {
    /**
     * Delegates directly with the request unchanged, so the client's result and any exception it
     * throws reach the caller as they are.
     */
    suspend operator fun invoke(request: ConnectedMappingReplaceRequest): ConnectedMappingReplaceResult =
        receiver.replaceConnectedConsignmentMapping(request)
}
