/*
 * Lets a `StockOpsApiClient` be called like a function that submits connected consignment
 * receipts.
 */
package com.garnevel.quickreceive.data

import com.garnevel.core.stockops.ConnectedReceiptSubmitRequest
import com.garnevel.core.stockops.ConnectedReceiptSubmitResult
import com.garnevel.core.stockops.StockOpsApiClient

/** Reference to `StockOpsApiClient.submitConnectedConsignmentReceipt` used by `QuickReceiveOutbox.drainConnected`. */
internal class QuickReceiveOutboxConnectedReceiptSender(
    private val receiver: StockOpsApiClient,
) {
    /**
     * The request goes through unchanged, with no retry or error handling, so any exception from
     * the client reaches the caller.
     */
    suspend operator fun invoke(request: ConnectedReceiptSubmitRequest): ConnectedReceiptSubmitResult =
        receiver.submitConnectedConsignmentReceipt(request)
}
