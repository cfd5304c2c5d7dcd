/*
 * Binds a quick receive request to a `StockOpsApiClient`, so the submission can run later without
 * arguments.
 */
package com.garnevel.quickreceive.data

import com.garnevel.core.stockops.QuickReceiveSubmitRequest
import com.garnevel.core.stockops.QuickReceiveSubmitResult
import com.garnevel.core.stockops.StockOpsApiClient

/** Submits a quick receive request for `QuickReceiveOutbox.drain`. */
internal class QuickReceiveOutboxSubmitQuickReceive(
    private val client: StockOpsApiClient,
    private val request: QuickReceiveSubmitRequest,
) {
    /**
     * Each call submits the same bound request again.
     */
    suspend operator fun invoke(): QuickReceiveSubmitResult = client.submitQuickReceive(request)
}
