/*
 * Binds one connected receipt request to a sender, so the send can be triggered later without
 * arguments.
 */
package com.garnevel.quickreceive.data

import com.garnevel.core.stockops.ConnectedReceiptSubmitRequest
import com.garnevel.core.stockops.ConnectedReceiptSubmitResult

/** Sends one connected receipt through `sender` for `QuickReceiveOutbox.drainConnectedWith`. */
internal class QuickReceiveOutboxSendConnectedReceipt(
    private val sender: suspend (ConnectedReceiptSubmitRequest) -> ConnectedReceiptSubmitResult,
    private val request: ConnectedReceiptSubmitRequest,
) {
    /**
     * Each call sends the same bound request again, and no result is cached.
     */
    suspend operator fun invoke(): ConnectedReceiptSubmitResult = sender(request)
}
