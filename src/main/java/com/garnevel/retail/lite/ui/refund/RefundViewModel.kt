package com.garnevel.retail.lite.ui.refund

import com.garnevel.core.model.ReturnedReceipt
import java.util.concurrent.CancellationException

/**
 * Saves the refund first and only then dispatches the best-effort print.
 * A print failure never fails the operation; the saved receipt is returned
 * either way.
 */
internal suspend fun saveRefundAndPrint(
    saveRefund: () -> ReturnedReceipt,
    printRefund: suspend (ReturnedReceipt) -> Boolean,
): ReturnedReceipt {
    // A save failure propagates from here, so nothing is printed for an unsaved refund.
    val receipt = saveRefund()
    try {
        // The returned flag is ignored; a false result changes nothing.
        printRefund(receipt)
    } catch (e: CancellationException) {
        // Never swallow cancellation — it must propagate so structured
        // concurrency can tear the work down promptly.
        throw e
    } catch (e: Exception) {
        // The refund is already saved; a printer fault must not mask a
        // completed operation.
    }
    return receipt
}
