package com.garnevel.service.lite.ui.refund

import com.garnevel.core.model.ReturnedReceipt

import java.util.concurrent.CancellationException

/**
 * Persist the refund **first**; printing is best-effort.
 */
suspend fun saveRefundAndPrint(
    saveRefund: () -> ReturnedReceipt,
    printRefund: suspend (ReturnedReceipt) -> Boolean,
): ReturnedReceipt {
    // Saving sits outside the try, so a save failure propagates and nothing prints.
    val saved = saveRefund()
    try {
        printRefund(saved)
    } catch (e: CancellationException) {
        // Rethrow so cancellation is not swallowed as a print failure.
        throw e
    } catch (e: Exception) {
        // Refund already committed; do not surface a printer/driver error as payment failure.
    }
    return saved
}
