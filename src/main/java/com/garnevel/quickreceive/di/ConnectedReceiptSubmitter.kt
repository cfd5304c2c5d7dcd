/*
 * Callable wrapper that forwards a connected consignment receipt request to the API client and
 * returns its result; exceptions from the client propagate to the caller.
 */
package com.garnevel.quickreceive.di

import com.garnevel.core.stockops.ConnectedReceiptSubmitRequest
import com.garnevel.core.stockops.ConnectedReceiptSubmitResult
import com.garnevel.core.stockops.StockOpsApiClient

internal class ConnectedReceiptSubmitter(
    private val client: StockOpsApiClient
) {
    suspend operator fun invoke(
        request: ConnectedReceiptSubmitRequest
    ): ConnectedReceiptSubmitResult = client.submitConnectedConsignmentReceipt(request)
}
